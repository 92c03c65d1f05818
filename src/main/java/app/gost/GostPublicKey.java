package app.gost;

import asn1.Asn1Object;
import asn1.Asn1Sequence;
import asn1.DerOctetString;
import asn1.DerSequence;
import asn1.ObjectIdentifier;
import asn1.OctetString;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class GostPublicKey extends Asn1Object {

    public OctetString digestOctets;
    public ObjectIdentifier paramSetOid;

    /**
     * Null yields null rather than an exception. Any other non-instance is parsed as a sequence.
     */
    public static GostPublicKey getInstance(Object obj) {
        if (obj instanceof GostPublicKey) {
            return (GostPublicKey) obj;
        } else if (obj != null) {
            return new GostPublicKey(Asn1Sequence.getInstance(obj));
        }

        return null;
    }

    public static GostPublicKey getInstanceTagged(ASN1TaggedObject ato, boolean declared) {
        return GostPublicKey.getInstance(Asn1Sequence.fromTagged(ato, declared));
    }

    /**
     * Expects the octet string first and the parameter-set OID second. A different order throws
     * ClassCastException.
     */
    private GostPublicKey(Asn1Sequence seq) {
        Enumeration e = seq.getObjects();
        digestOctets = (OctetString) e.nextElement();
        paramSetOid = (ObjectIdentifier) e.nextElement();
    }

    /**
     * The OID is stored as given, with no null check.
     */
    public GostPublicKey(byte[] keyBytes, ObjectIdentifier paramSetOid) {
        this.digestOctets = new DerOctetString(org.bouncycastle.util.a_2.p(keyBytes));
        this.paramSetOid = paramSetOid;
    }

    /**
     * Element order must match the parsing constructor: octets, then OID.
     */
    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector elements = new ASN1EncodableVector(2);
        elements.add(this.digestOctets);
        elements.add(this.paramSetOid);
        return new DerSequence(elements);
    }

    public ObjectIdentifier getParamSetOid() {
        return paramSetOid;
    }

    public byte[] getKeyBytes() {
        return org.bouncycastle.util.a_2.p(digestOctets.getOctets());
    }

}
