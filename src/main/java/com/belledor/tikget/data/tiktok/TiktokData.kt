/*
 * Two classes with no fields or methods, so their instances carry no data.
 */
package com.belledor.tikget.data.tiktok

// Responses of the RapidAPI endpoints, which no screen calls yet.
class TiktokData

class TiktokDataList
