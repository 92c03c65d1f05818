/*
 * Holds six ASN.1 integers that map to a DER sequence in a fixed order: p, q, coefA, coefB,
 * curveId, cofactor. An instance is built either by parsing a decoded ASN1Sequence or from
 * BigInteger values, and toASN1Primitive writes the fields back in that same order, so parsing an
 * encoding produced here yields equal values. The getInstance methods are the entry points for
 * decoded or tagged input.
 */
package app.gost;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class Gost3410Parameters extends ASN1Object {

    /**
     * Null passes through as null. Only an existing instance or an ASN1Sequence is accepted, and
     * anything else throws.
     */
    public static Gost3410Parameters getInstance(Object params) {
        if (params == null || params instanceof Gost3410Parameters) return (Gost3410Parameters) params;
        if (params instanceof ASN1Sequence) return new Gost3410Parameters((ASN1Sequence) params);
        throw new IllegalArgumentException("Invalid GOST3410Parameter: " + params.getClass().getName());
    }

    /**
     * When declared is true the tag is treated as explicit; the unwrapped sequence is then parsed
     * through getInstance.
     */
    public static Gost3410Parameters getInstanceTagged(ASN1TaggedObject ato, boolean declared) {
        return Gost3410Parameters.getInstance(ASN1Sequence.getInstance(ato, declared));
    }

    public ASN1Integer p, q, coefA, coefB, curveId, cofactor;

    /**
     * Reads the first six elements by position: fewer than six makes nextElement throw
     * NoSuchElementException, a non-integer element throws ClassCastException, and elements past
     * the sixth are ignored.
     */
    public Gost3410Parameters(ASN1Sequence sequence) {
        Enumeration e = sequence.getObjects();
        p = (ASN1Integer) e.nextElement();
        q = (ASN1Integer) e.nextElement();
        coefA = (ASN1Integer) e.nextElement();
        coefB = (ASN1Integer) e.nextElement();
        curveId = (ASN1Integer) e.nextElement();
        cofactor = (ASN1Integer) e.nextElement();
    }

    /**
     * curveId arrives as an int and is wrapped like the others; the field order here must match
     * the parsing constructor and toASN1Primitive.
     */
    public Gost3410Parameters(BigInteger p, BigInteger q, BigInteger a, BigInteger b, int curveId, BigInteger cofactor) {
        this.p = new ASN1Integer(p);
        this.q = new ASN1Integer(q);
        this.coefA = new ASN1Integer(a);
        this.coefB = new ASN1Integer(b);
        this.curveId = new ASN1Integer(curveId);
        this.cofactor = new ASN1Integer(cofactor);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector elements = new ASN1EncodableVector(6);
        elements.add(this.p);
        elements.add(this.q);
        elements.add(this.coefA);
        elements.add(this.coefB);
        elements.add(this.curveId);
        elements.add(this.cofactor);
        return new DERSequence(elements);
    }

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
