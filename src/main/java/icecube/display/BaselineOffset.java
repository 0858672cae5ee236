/*
 * Holds one baseline offset dv for a DOM, found by specifier string and mbid, channel and chip.
 */
package icecube.display;

class BaselineOffset
{
	public String domSpecifierString;
	public Long mbid;
	public int chan;
	public int chip;
	public double dv;

	public BaselineOffset(String domSpecifierString, Long mbid, int chan, int chip, double dv)
	{
		this.domSpecifierString = domSpecifierString;
		this.mbid = mbid;
		this.chan = chan;
		this.chip = chip;
		this.dv = dv;
	}
	
}
