package pdf.graphics;

import pdfobjects.PdfArray;
import pdfobjects.PdfDictionary;
import pdfobjects.PdfName;
import pdfobjects.PdfObject;

import java.io.IOException;
import java.util.Objects;

import pdfcommon.PdfObjectHolder;
import pdfencodings.PdfEncoding;
import pdffonts.PdfFont;
import pdfresources.PdfResource;
import pdfstreams.PdfStream;

public final class FontResource implements PdfObjectHolder {
    public final PdfDictionary dictionary;
    public PdfName name = null;
    public PdfStream stream = null;
    public PdfArray array = null;
    public PdfEncoding encoding = null;
    public PdfFont font;

    public FontResource(PdfDictionary dictionary) {
        this.dictionary = dictionary;
    }

    public static FontResource fromObject(PdfObject obj) {
        if (obj instanceof PdfName) {
            // The default name yields no resource, same as any other name.
            if (PdfName.DEFAULT_NAME.equals(obj)) {
                return null;
            } else {
                // The string is built and dropped; a name never produces a resource.
                Objects.toString(obj);
                return null;
            }

        } else if (obj instanceof PdfDictionary) {
            // The dictionary is wrapped as is, without checking its contents.
            return new FontResource((PdfDictionary) obj);
        }
        // Anything neither a name nor a dictionary, null included, yields null.
        Objects.toString(obj);
        return null;
    }

    @Override
    public PdfObject getPdfObject() {
        return dictionary;
    }

    /**
     * Read once and cached; a missing entry stays null and is looked up again next call.
     */
    public PdfArray getArray() {
        if (array == null) {
            // Throws ClassCastException if the entry exists but is not an array.
            this.array = (PdfArray) dictionary.get(PdfName.ARRAY_KEY);
        }
        return array;
    }

    public PdfDictionary getDictionary() {
        return dictionary;
    }

    /**
     * Cached only when a stream results; otherwise the lookup repeats on every call.
     */
    public PdfStream getStream() throws IOException {
        if (stream == null) {
            PdfObject s = dictionary.get(PdfName.STREAM_KEY);
            if (s != null) {
                PdfResource d = PdfResource.create(s, null);
                // Resources of any other kind are ignored and null is returned.
                if (d instanceof PdfStream) {
                    stream = (PdfStream) d;
                }
            }
        }
        return stream;
    }

    public PdfFont getFont() {
        return font;
    }

    public PdfName getName() {
        if (name == null) {
            // Throws ClassCastException if the entry exists but is not a name.
            name = (PdfName) dictionary.get(PdfName.NAME_KEY);
        }
        return name;
    }

    /**
     * A missing entry leaves the cache null, so later calls look it up again.
     */
    public PdfEncoding getEncoding() throws IOException {
        if (encoding == null) {
            PdfObject object = dictionary.get(PdfName.ENCODING_KEY);
            if (object != null) {
               encoding = PdfEncoding.create(object);
            }
        }
        return encoding;
    }

    /**
     * Nothing here loads a font; it stays null until set.
     */
    public void setFont(PdfFont font) {
        this.font = font;
    }
}
