package app.location

object LocationIds {
    /**
     * Gives an id the "gn:" prefix when it has none.
     */
    fun normalize(id: String): String = if (id.startsWith("gn:")) id else "gn:" + id
}
