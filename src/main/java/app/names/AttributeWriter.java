/*
 * Passes a finished value to the sink under its label and identifier.
 */
package app.names;

import identifiers.ProjectItemActionHandlerE;
import attributes.AttributeSink;

public final class AttributeWriter
{
    public static StringBuilder writeAttribute(AttributeSink attributeSink, final String label, final ProjectItemActionHandlerE oid, final String value, final String next)
    {
        attributeSink.write(label, oid, value);
        // Returns a builder seeded with next, so callers keep accumulating.
        return new StringBuilder().append(next);
    }
}
