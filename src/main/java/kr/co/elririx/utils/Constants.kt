/*
 * Holds the app's base URL as a compile-time constant.
 */
package kr.co.elririx.utils

object Constants {
    const val MAIN_URL = "http://dev.app.example/"
}
