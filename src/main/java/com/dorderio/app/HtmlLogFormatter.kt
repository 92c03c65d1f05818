/*
 * Formats java.util.logging records as one HTML line: an italic timestamp labelled UTC, a dash,
 * the record's message, then a break.
 */
package com.dorderio.app

import com.dorderio.core.util.DateSerialization
import java.util.Date
import java.util.logging.Formatter
import java.util.logging.LogRecord

class HtmlLogFormatter : Formatter() {
    override fun format(log: LogRecord) =
        "<i>${DateSerialization.dateFormat.format(Date(log.millis))} UTC</i> - ${log.message}</br>\n"
}
