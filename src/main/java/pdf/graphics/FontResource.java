/*
 * Wraps a PDF font dictionary and reads its name, array, stream and encoding entries on demand,
 * keeping each result in a field once it is non-null. fromObject is the factory: a COSDictionary
 * yields a wrapper, while a COSName or any other object yields null. The PDFont is never read from
 * the dictionary; it stays null until a caller attaches one through setFont, and getFont only
 * hands back what was set.
 */
package pdf.graphics;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSBase;

import java.io.IOException;
import java.util.Objects;

import com.tom_roush.pdfbox.pdmodel.common.COSObjectable;
import com.tom_roush.pdfbox.pdmodel.font.encoding.Encoding;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.cos.COSStream;

public final class FontResource implements COSObjectable {
    public final COSDictionary dictionary;
    public COSName name = null;
    public COSStream stream = null;
    public COSArray array = null;
    public Encoding encoding = null;
    public PDFont font;

    /**
     * The dictionary is stored as given and never replaced, so getCOSObject and getDictionary both
     * return this same instance.
     */
    public FontResource(COSDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * Returns null for every COSName, DEFAULT_NAME or not, and for any non-dictionary object; a
     * null obj fails both instanceof tests and also ends in null, since Objects.toString accepts
     * null without throwing.
     */
    public static FontResource fromObject(COSBase obj) {
        if (obj instanceof COSName) {
            if (COSName.DEFAULT_NAME.equals(obj)) {
                return null;
            } else {
                Objects.toString(obj);
                return null;
            }

        } else if (obj instanceof COSDictionary) {
            return new FontResource((COSDictionary) obj);
        }
        Objects.toString(obj);
        return null;
    }

    @Override
    public COSBase getCOSObject() {
        return dictionary;
    }

    public COSArray getArray() {
        if (array == null) {
            // The value is cached only when non-null, so a missing ARRAY_KEY entry is looked up
            // again on every call; a value that is not a COSArray throws ClassCastException.
            this.array = (COSArray) dictionary.get(COSName.ARRAY_KEY);
        }
        return array;
    }

    public COSDictionary getDictionary() {
        return dictionary;
    }

    public COSStream getStream() throws IOException {
        if (stream == null) {
            // The stream is set only when PDResources.create gives a non-null result whose COS
            // object is a COSStream; in every other case null is returned and the lookup repeats
            // on the next call.
            COSBase s = dictionary.get(COSName.STREAM_KEY);
            if (s != null) {
                PDResources d = PDResources.create(s, null);
                if (d != null && d.getCOSObject() instanceof COSStream) {
                    stream = (COSStream) d.getCOSObject();
                }
            }
        }
        return stream;
    }

    public PDFont getFont() {
        return font;
    }

    public COSName getName() {
        if (name == null) {
            // As with getArray, an absent NAME_KEY entry is not cached, and an entry that is not a
            // COSName throws ClassCastException.
            name = (COSName) dictionary.get(COSName.NAME_KEY);
        }
        return name;
    }

    public Encoding getEncoding() throws IOException {
        if (encoding == null) {
            COSBase object = dictionary.get(COSName.ENCODING_KEY);
            // Encoding.create runs only when ENCODING_KEY is present; an IOException from it
            // propagates to the caller, and the cache stays empty so a later call tries again.
            if (object != null) {
               encoding = Encoding.create(object);
            }
        }
        return encoding;
    }

    /**
     * The only way the font field is filled, since neither the constructor nor fromObject sets it.
     */
    public void setFont(PDFont font) {
        this.font = font;
    }
}
