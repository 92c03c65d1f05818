/*
 * Wraps a two-element DER sequence: an octet string holding key bytes, then a parameter-set object
 * identifier. Instances come from decoded ASN.1 through getInstance, or from raw bytes and an OID
 * through the public constructor, and toASN1Primitive re-encodes the pair in that order. Key bytes
 * are cloned on the way in and out, so arrays held by callers cannot alter the stored octets.
 */
package app.gost;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class GostPublicKey extends ASN1Object {

    public ASN1OctetString digestOctets;
    public ASN1ObjectIdentifier paramSetOid;

    /**
     * Returns null for null and the same object for an existing instance; anything else goes
     * through ASN1Sequence.getInstance, which rejects input it cannot treat as a sequence.
     */
    public static GostPublicKey getInstance(Object obj) {
        if (obj instanceof GostPublicKey) {
            return (GostPublicKey) obj;
        } else if (obj != null) {
            return new GostPublicKey(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    public static GostPublicKey getInstanceTagged(ASN1TaggedObject ato, boolean declared) {
        return GostPublicKey.getInstance(ASN1Sequence.getInstance(ato, declared));
    }

    /**
     * Element order is fixed, octets first and then the OID; a wrong type throws
     * ClassCastException and a missing element NoSuchElementException.
     */
    private GostPublicKey(ASN1Sequence seq) {
        Enumeration e = seq.getObjects();
        digestOctets = (ASN1OctetString) e.nextElement();
        paramSetOid = (ASN1ObjectIdentifier) e.nextElement();
    }

    public GostPublicKey(byte[] keyBytes, ASN1ObjectIdentifier paramSetOid) {
        this.digestOctets = new DEROctetString(org.bouncycastle.util.Arrays.clone(keyBytes));
        this.paramSetOid = paramSetOid;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector elements = new ASN1EncodableVector(2);
        elements.add(this.digestOctets);
        elements.add(this.paramSetOid);
        return new DERSequence(elements);
    }

    public ASN1ObjectIdentifier getParamSetOid() {
        return paramSetOid;
    }

    public byte[] getKeyBytes() {
        return org.bouncycastle.util.Arrays.clone(digestOctets.getOctets());
    }

}
