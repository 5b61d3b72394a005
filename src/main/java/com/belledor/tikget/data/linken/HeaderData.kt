package com.belledor.tikget.data.linken

// Response of getHeaderVideoInfoLinken, which no screen calls yet.
class HeaderData
