/*
 * Turns a VAST companion into the HTML string for an end card and keeps it in endCardHtml for
 * later display. loadEndCard tries the companion's HTML resource first and falls back to its
 * static image resource. The image, or an HTML fragment that has a click-through URL, is wrapped
 * in a page whose anchor calls fire_click, which opens that URL in a new window. If the companion
 * has neither resource, the result is null.
 */
package com.elvelin.inventory.renderer.internal.vast.controller

import com.elvelin.inventory.renderer.internal.vast.parser.model.VastCompanion

internal class EndCardController {

    var endCardHtml: String? = null
        private set

    /**
     * The CSS centres the image and caps it at the page size. The click logic becomes the body of
     * fire_click, so with the empty default a click does nothing.
     */
    private fun generateHtml(endCardResource: String, endCardClickThroughLogic: String = "") = """
            <!doctype html>
            <html>
            <head>
            <style>
                body { margin:0; }
                img { max-height:100%; max-width:100%; position:absolute; left:-100%; right:-100%; top:-100%; bottom:-100%; margin:auto; }
            </style>
            </head>
               <body>
                 <script> function fire_click() { $endCardClickThroughLogic } </script>
                 <a onclick="fire_click()"> $endCardResource </a>
               </body>
             </html>
    """.trimIndent()

    private fun createStaticResourceEndCard(vastCompanion: VastCompanion): String? =
        vastCompanion.staticResource?.let { uri ->
            generateHtml("<img src=\"$uri\"/>", clickThroughJs(vastCompanion.companionClickThroughUrl))
        }

    /**
     * Single quotes in the URL are backslash-escaped so they cannot close the JS string literal.
     * For example, a'b gives window.open('a\'b', '_blank');. A null or empty URL gives "".
     */
    private fun clickThroughJs(clickThroughUrl: String?) =
        clickThroughUrl
            ?.takeIf { it.isNotEmpty() }
            ?.let { uri -> "window.open('${uri.replace("'", "\\'")}', '_blank');" }
            ?: ""

    private fun createHtmlResourceEndCard(vastCompanion: VastCompanion): String? =
        vastCompanion.htmlResource?.let { html ->
            val hasClickThroughUrl = vastCompanion.companionClickThroughUrl?.isNotEmpty() == true
            val resourceHtmlTag = html.contains("<html", true)
            val resourceHref = html.contains("href", true)
            val resourceOpenWindow = html.contains("window.open", true)

            // The fragment is wrapped only when a URL exists and it has no <html tag, href or
            // window.open (checked case-insensitively); any other HTML resource is returned
            // unchanged.
            if (hasClickThroughUrl && !resourceHtmlTag && !resourceHref && !resourceOpenWindow) {
                generateHtml(html, clickThroughJs(vastCompanion.companionClickThroughUrl))
            } else {
                html
            }
        }

    fun loadEndCard(vastCompanion: VastCompanion) {
        // An HTML resource wins when both exist. When neither exists, any earlier card is
        // overwritten with null.
        endCardHtml = createHtmlResourceEndCard(vastCompanion) ?: createStaticResourceEndCard(vastCompanion)
    }

}
