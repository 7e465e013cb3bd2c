/*
 * Callback that receives each push message's data as a JSON string.
 */
package kr.co.elririx.constract

interface ChatListener {
    fun onReviceChat(data : String)
}
