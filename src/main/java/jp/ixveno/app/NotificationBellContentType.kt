/*
 * Turns a content-type function on items into a lookup by index into a fixed item list.
 */
package jp.ixveno.app

private class NotificationBellContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
