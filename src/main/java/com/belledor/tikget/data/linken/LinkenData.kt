/*
 * Gson model of a list response; AppInteractor turns a null items into an empty list.
 */
package com.belledor.tikget.data.linken

data class LinkenData(val items: List<ItemLinkenInfo>?)
