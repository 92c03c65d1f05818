package app.gost;

import asn1.ObjectIdentifier;

/**
 * Every constant derives from rootOid, so changing the root moves all of them.
 */
public interface GostOids {

    /**
     * Must stay declared first, because the entries below read it during interface initialization.
     */
    ObjectIdentifier rootOid = new ObjectIdentifier("1.2.643.2.2");
    ObjectIdentifier oid9 = rootOid.branch("9");
    ObjectIdentifier oid10 = rootOid.branch("10");
    /**
     * Names spell the appended arcs with underscores for dots. If branch appends arcs, this gives
     * 1.2.643.2.2.13.0.
     */
    ObjectIdentifier oid13_0 = rootOid.branch("13.0");
    ObjectIdentifier oid13_1 = rootOid.branch("13.1");
    ObjectIdentifier oid21 = rootOid.branch("21");
    ObjectIdentifier oid31_0 = rootOid.branch("31.0");
    ObjectIdentifier oid31_1 = rootOid.branch("31.1");
    ObjectIdentifier oid31_2 = rootOid.branch("31.2");
    ObjectIdentifier oid31_3 = rootOid.branch("31.3");
    ObjectIdentifier oid31_4 = rootOid.branch("31.4");
    ObjectIdentifier oid20 = rootOid.branch("20");
    ObjectIdentifier oid19 = rootOid.branch("19");
    ObjectIdentifier oid4 = rootOid.branch("4");
    ObjectIdentifier oid3 = rootOid.branch("3");

    /**
     * Keep each name matching its branch string when adding or editing entries.
     */
    ObjectIdentifier oid30_1 = rootOid.branch("30.1");
    ObjectIdentifier oid32_2 = rootOid.branch("32.2");
    ObjectIdentifier oid32_3 = rootOid.branch("32.3");
    ObjectIdentifier oid32_4 = rootOid.branch("32.4");
    ObjectIdentifier oid32_5 = rootOid.branch("32.5");
    ObjectIdentifier oid33_1 = rootOid.branch("33.1");
    ObjectIdentifier oid33_2 = rootOid.branch("33.2");
    ObjectIdentifier oid33_3 = rootOid.branch("33.3");
    ObjectIdentifier oid35_1 = rootOid.branch("35.1");
    ObjectIdentifier oid35_2 = rootOid.branch("35.2");
    ObjectIdentifier oid35_3 = rootOid.branch("35.3");
    ObjectIdentifier oid36_0 = rootOid.branch("36.0");
    ObjectIdentifier oid36_1 = rootOid.branch("36.1");
    ObjectIdentifier oid96 = rootOid.branch("96");
    ObjectIdentifier oid98 = rootOid.branch("98");

}
