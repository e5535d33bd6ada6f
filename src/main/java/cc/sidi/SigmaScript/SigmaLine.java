/*
 * Holds the settings for one horizontal or vertical reference line at a position: color, dash
 * style, thickness, an id and an enabled flag. A new line starts disabled and solid, with small
 * thickness and the first curve color.
 */
package cc.sidi.SigmaScript;

class SigmaLine {
	
    public enum LINETYPE 	{ VERTICAL, HORIZONTAL };
    public enum LINESTYLE 	{ SOLID, DOT, DASH, DASHDOT };
    
	private int m_iColor = SigmaPlot.COLOR_CURVE[0];
	private LINETYPE m_iType = LINETYPE.VERTICAL;
	private LINESTYLE m_iStyle = LINESTYLE.SOLID;
	/**
	 * Thickness uses SigmaCurve's size constants.
	 */
	private int m_iSize = SigmaCurve.LINESIZE_SMALL;
	private double m_fPos = 0;
	private int m_Id = 0;
	private boolean m_bEnabled = false;
	
	public SigmaLine(){
		reset();
	}
	
	public SigmaLine(LINETYPE Type, double Pos) {
		reset();
		m_iType = Type;
		m_fPos = Pos;
	}
	
	public void setId(int Id) {
		m_Id = Id;
	}
	
	public int getId() {
		return m_Id;
	}
	
	public void setEnabled(boolean bEnabled) {
		m_bEnabled = bEnabled;
	}
	
	public boolean isEnabled(){
		return m_bEnabled;
	}
	
	/**
	 * Restores color, type, style and size and disables the line; the position and id keep their
	 * values.
	 */
	public void reset(){
		m_iColor = SigmaPlot.COLOR_CURVE[0];
		m_iType = LINETYPE.VERTICAL;
		m_iStyle = LINESTYLE.SOLID;
		m_iSize = SigmaCurve.LINESIZE_SMALL;
		m_bEnabled = false;
	}

	/**
	 * Assigns Size directly, without the LINESIZE_SMALL..LINESIZE_BIG check that setSize applies.
	 */
	public void set(LINETYPE Type, double Pos, LINESTYLE Style, int Size){
		m_iType = Type;
		m_fPos = Pos;
		m_iStyle = Style;
		m_iSize = Size;
	}
	
	public void setType(LINETYPE Type) {
		m_iType = Type;
	}
	
	public LINETYPE getType() {
		return m_iType;
	}
	
	public void setStyle(LINESTYLE Style) {
		m_iStyle = Style;
	}
	
	public LINESTYLE getStyle() {
		return m_iStyle;
	}
	
	/**
	 * Out-of-range sizes are ignored and the current size stays.
	 */
	public void setSize(int Size) {
		if(Size < SigmaCurve.LINESIZE_SMALL || Size > SigmaCurve.LINESIZE_BIG)
			return;
		m_iSize = Size;
	}
	
	public int getSize() {
		return m_iSize;
	}
	
	public void setColor(int Color) {
		m_iColor = Color;
	}
	
	public int getColor() {
		return m_iColor;
	}
	
	public void setPos(double Pos) {
		m_fPos = Pos;
	}

	public double getPos() {
		return m_fPos;
	}
}
