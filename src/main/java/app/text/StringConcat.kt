package app.text

internal object StringConcat {
    // `expression` only names the source expression for the result's null check
    fun concat(capacity: Int, a: String, expression: String): String {
        // A negative capacity throws; otherwise the result always equals a.
        return StringBuilder(capacity).append(a).toString()
    }
}
