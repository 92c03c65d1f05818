package app.names;

import identifiers.ProjectItemActionHandlerE;
import attributes.AttributeSink;

public final class AttributeFlusher
{
    // Appends the fragment, writes the accumulated text and starts a fresh builder.
    public static StringBuilder appendAndFlush(StringBuilder currentPart, final String nextFragment, AttributeSink attributeSink, final String label, final ProjectItemActionHandlerE oid)
    {
        currentPart.append(nextFragment);
        final String value = currentPart.toString();
        attributeSink.write(label, oid, value);
        // Callers must keep the returned builder; the one passed in still holds the written text.
        return new StringBuilder();
    }
}
