/*
 * Shared identifier constants, implicitly public, static and final as interface fields, most
 * derived from one root through branch calls.
 */
package app.oid;

import identifiers.ProjectItemActionHandlerE;

public interface ObjectIdentifiers
{
	/**
	 * This comes first because later initializers read it, and interface fields initialize in
	 * textual order.
	 */
	final ProjectItemActionHandlerE baseOid = new ProjectItemActionHandlerE("1.3.36.8");

	final ProjectItemActionHandlerE arcOne = baseOid.branch("1");
	final ProjectItemActionHandlerE arcOneOne = arcOne.branch("1");

	/**
	 * The fifteen children of this arc carry labels "1" through "15".
	 */
	final ProjectItemActionHandlerE arcThree = baseOid.branch("3");
	final ProjectItemActionHandlerE arcThreeOne = arcThree.branch("1");
	final ProjectItemActionHandlerE arcThreeTwo = arcThree.branch("2");
	final ProjectItemActionHandlerE arcThreeThree = arcThree.branch("3");
	final ProjectItemActionHandlerE arcThreeFour = arcThree.branch("4");
	final ProjectItemActionHandlerE arcThreeFive = arcThree.branch("5");
	final ProjectItemActionHandlerE arcThreeSix = arcThree.branch("6");
	final ProjectItemActionHandlerE arcThreeSeven = arcThree.branch("7");
	final ProjectItemActionHandlerE arcThreeEight = arcThree.branch("8");
	final ProjectItemActionHandlerE arcThreeNine = arcThree.branch("9");
	final ProjectItemActionHandlerE arcThreeTen = arcThree.branch("10");
	final ProjectItemActionHandlerE arcThreeEleven = arcThree.branch("11");
	final ProjectItemActionHandlerE arcThreeTwelve = arcThree.branch("12");
	final ProjectItemActionHandlerE arcThreeThirteen = arcThree.branch("13");
	final ProjectItemActionHandlerE arcThreeFourteen = arcThree.branch("14");
	final ProjectItemActionHandlerE arcThreeFifteen = arcThree.branch("15");

	/**
	 * Built from its own string, not by branching, so it sits outside the baseOid tree.
	 */
	final ProjectItemActionHandlerE extensionOid = new ProjectItemActionHandlerE("0.2.262.1.10.12.0");
}
