package galvaVel;

/**
 * A mission-info record as BattleView.loadUnitInfo decodes it; each field is named after its
 * byte offset in the record.
 */
final class UnitInfo {
	int indexAt00;
	int indexAt01;
	int byteAt02;
	int byteAt03;
	int byteAt06;
	int byteAt07;
	int byteAt08;
	int byteAt09;
	int byteAt10;
	int byteAt11;
	int byteAt12;
	int shortAt14;
	int shortAt16;
	int shortAt18;
	int intAt20;
	int intAt24;
}
