/*
 * Injects a fixed style block into an HTML string at most once. apply returns blank input, or
 * input already containing the marker, unchanged. Otherwise insertIntoHead puts the block just
 * after the opening head tag, or in a new head after the opening html tag. With neither tag, it
 * wraps the input as the body of a new document.
 */
package app.welcometv.player.playback.html

/**
 * Adds a small compatibility style block for older Android System WebViews,
 * leaving the rest of the document untouched.
 */
object HtmlCompatibility {
    /**
     * The marker is the style element's id, so a second apply finds it and returns the input as
     * is.
     */
    private const val MARKER = "wtv-android-compat-v2"

    fun apply(html: String): String {
        if (html.isBlank() || html.contains(MARKER)) return html
        val compatibilityStyle = """
            <style id="$MARKER">
              *, *::before, *::after { box-sizing: border-box; }
              img, video, canvas, svg { max-width: 100%; }

              /* Older WebViews may not implement backdrop-filter. Keep WTV text/cards readable
                 without changing their size, positioning or viewport semantics. */
              @supports not ((backdrop-filter: blur(1px)) or (-webkit-backdrop-filter: blur(1px))) {
                .overlay, .content-overlay, .text-overlay, .hero-overlay,
                .glass, .glass-panel, .glass-card, .backdrop, .backdrop-overlay,
                .wtv-welcome-card, .wtv-welcome-main-card, .wtv-welcome-glass-card,
                .wtv-welcome-side-card, .wtv-welcome-language-bar {
                  background: rgba(10, 14, 20, 0.56) !important;
                }
              }
            </style>
        """.trimIndent()
        return insertIntoHead(html, compatibilityStyle)
    }

    private fun insertIntoHead(html: String, value: String): String {
        // A space must follow the tag name, so <header> is not matched; only the first match is
        // used.
        Regex("<head(?:\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(html)?.let { match ->
            val insertAt = match.range.last + 1
            return html.substring(0, insertAt) + "\n" + value + "\n" + html.substring(insertAt)
        }
        Regex("<html(?:\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(html)?.let { match ->
            val insertAt = match.range.last + 1
            return html.substring(0, insertAt) + "\n<head>\n" + value + "\n</head>\n" + html.substring(insertAt)
        }
        // With neither tag present, the whole input is treated as a body fragment.
        return "<!doctype html><html><head>$value</head><body>$html</body></html>"
    }
}
