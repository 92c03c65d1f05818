/*
 * Shared object identifier constants, each built by appending arcs to one root, so changing
 * rootOid moves every constant with it. Interface fields are implicitly public static final, and
 * rootOid must stay declared before the others because their initializers refer to it by simple
 * name.
 */
package app.gost;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface GostOids {

    ASN1ObjectIdentifier rootOid = new ASN1ObjectIdentifier("1.2.643.2.2");
    ASN1ObjectIdentifier oid9 = rootOid.branch("9");
    ASN1ObjectIdentifier oid10 = rootOid.branch("10");
    /**
     * branch accepts a multi-arc suffix: "13.0" yields 1.2.643.2.2.13.0, two arcs below the root,
     * while "9" yields the single-arc 1.2.643.2.2.9.
     */
    ASN1ObjectIdentifier oid13_0 = rootOid.branch("13.0");
    ASN1ObjectIdentifier oid13_1 = rootOid.branch("13.1");
    ASN1ObjectIdentifier oid21 = rootOid.branch("21");
    ASN1ObjectIdentifier oid31_0 = rootOid.branch("31.0");
    ASN1ObjectIdentifier oid31_1 = rootOid.branch("31.1");
    ASN1ObjectIdentifier oid31_2 = rootOid.branch("31.2");
    ASN1ObjectIdentifier oid31_3 = rootOid.branch("31.3");
    ASN1ObjectIdentifier oid31_4 = rootOid.branch("31.4");
    ASN1ObjectIdentifier oid20 = rootOid.branch("20");
    ASN1ObjectIdentifier oid19 = rootOid.branch("19");
    ASN1ObjectIdentifier oid4 = rootOid.branch("4");
    ASN1ObjectIdentifier oid3 = rootOid.branch("3");

    /**
     * Names spell the appended arcs with underscores for dots, for example oid32_4 is the root
     * followed by 32.4.
     */
    ASN1ObjectIdentifier oid30_1 = rootOid.branch("30.1");
    ASN1ObjectIdentifier oid32_2 = rootOid.branch("32.2");
    ASN1ObjectIdentifier oid32_3 = rootOid.branch("32.3");
    ASN1ObjectIdentifier oid32_4 = rootOid.branch("32.4");
    ASN1ObjectIdentifier oid32_5 = rootOid.branch("32.5");
    ASN1ObjectIdentifier oid33_1 = rootOid.branch("33.1");
    ASN1ObjectIdentifier oid33_2 = rootOid.branch("33.2");
    ASN1ObjectIdentifier oid33_3 = rootOid.branch("33.3");
    ASN1ObjectIdentifier oid35_1 = rootOid.branch("35.1");
    ASN1ObjectIdentifier oid35_2 = rootOid.branch("35.2");
    ASN1ObjectIdentifier oid35_3 = rootOid.branch("35.3");
    ASN1ObjectIdentifier oid36_0 = rootOid.branch("36.0");
    ASN1ObjectIdentifier oid36_1 = rootOid.branch("36.1");
    ASN1ObjectIdentifier oid96 = rootOid.branch("96");
    ASN1ObjectIdentifier oid98 = rootOid.branch("98");

}
