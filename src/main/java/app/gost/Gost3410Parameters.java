package app.gost;

import asn1.Asn1Integer;
import asn1.Asn1Object;
import asn1.Asn1Sequence;
import asn1.DerSequence;

import java.math.BigInteger;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class Gost3410Parameters extends Asn1Object {

    /**
     * Null passes through as null. Only an existing instance or an Asn1Sequence is accepted, and
     * anything else throws.
     */
    public static Gost3410Parameters getInstance(Object params) {
        if (params == null || params instanceof Gost3410Parameters) return (Gost3410Parameters) params;
        if (params instanceof Asn1Sequence) return new Gost3410Parameters((Asn1Sequence) params);
        throw new IllegalArgumentException(com.squareup.moshi.a_2.a(params, "Invalid GOST3410Parameter: "));
    }

    public static Gost3410Parameters getInstanceTagged(ASN1TaggedObject ato, boolean declared) {
        return Gost3410Parameters.getInstance(Asn1Sequence.fromTagged(ato, declared));
    }

    public Asn1Integer p, q, coefA, coefB, curveId, cofactor;

    /**
     * Reads six integers in fixed order: p, q, a, b, curveId, cofactor. Fewer elements throw
     * NoSuchElementException, a non-integer throws ClassCastException, and extra elements are
     * ignored.
     */
    public Gost3410Parameters(Asn1Sequence sequence) {
        Enumeration e = sequence.getObjects();
        p = (Asn1Integer) e.nextElement();
        q = (Asn1Integer) e.nextElement();
        coefA = (Asn1Integer) e.nextElement();
        coefB = (Asn1Integer) e.nextElement();
        curveId = (Asn1Integer) e.nextElement();
        cofactor = (Asn1Integer) e.nextElement();
    }

    public Gost3410Parameters(BigInteger p, BigInteger q, BigInteger a, BigInteger b, int curveId, BigInteger cofactor) {
        this.p = new Asn1Integer(p);
        this.q = new Asn1Integer(q);
        this.coefA = new Asn1Integer(a);
        this.coefB = new Asn1Integer(b);
        this.curveId = new Asn1Integer(curveId);
        this.cofactor = new Asn1Integer(cofactor);
    }

    /**
     * Writes the fields in the same order the sequence constructor reads them, so encoding and
     * parsing round-trip.
     */
    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector elements = new ASN1EncodableVector(6);
        elements.add(this.p);
        elements.add(this.q);
        elements.add(this.coefA);
        elements.add(this.coefB);
        elements.add(this.curveId);
        elements.add(this.cofactor);
        return new DerSequence(elements);
    }

    /**
     * Only p, a and b have getters. Read q, curveId and cofactor through the public fields.
     */
    public BigInteger getP() {
        return p.getValue();
    }

    public BigInteger getCoefA() {
        return coefA.getValue();
    }

    public BigInteger getCoefB() {
        return coefB.getValue();
    }

}
