/*
 * Integer codes that tell an unknown-host failure (1) apart from any other error (0).
 */
package com.belledor.tikget.api

object ErrorCode {
    const val OTHER = 0
    const val UNKNOWN_HOST = 1
}
