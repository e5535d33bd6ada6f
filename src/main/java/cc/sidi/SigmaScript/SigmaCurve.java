/*
 * Holds one plotted curve as two parallel lists of X and Y values, plus a style (color, line,
 * symbols, thickness) and a name. A curve is filled in one of two ways. setFunction samples a
 * formula through the application's SigmaParser at evenly spaced X values. setData and updateData
 * load numeric or parsed values instead. The name and m_bFunction together let isFunction and
 * isData tell the two kinds apart, and an empty name means neither. getData writes the same "x y"
 * line format that updateData reads back, and the loaders return false on any problem.
 */
package cc.sidi.SigmaScript;

import android.app.Activity;
import android.graphics.Color;

import java.util.ArrayList;

class SigmaCurve {

	/**
	 * MAXPOINTS and MINPOINTS bound the point counts: setFunction clamps to them, while updateData
	 * and the list-based setData reject counts outside them.
	 */
	public static final int    MAXPOINTS = 8192;
	public static final int    DEFPOINTS = 60;
	public static final int    MINPOINTS = 2;
	
	/**
	 * setLineSize accepts LINESIZE_SMALL through LINESIZE_MAX, while SigmaLine.setSize stops at
	 * LINESIZE_BIG.
	 */
	public static final int    LINESIZE_SMALL  = 4;
	public static final int    LINESIZE_MEDIUM = 6;
	public static final int    LINESIZE_BIG    = 8;
	public static final int    LINESIZE_MAX    = 12;

	/**
	 * SCALE_MIN and SCALE_MAX form the default X range that setFunction substitutes when the
	 * requested bounds are equal.
	 */
	public static final double SCALE_MIN = -3.0;
	public static final double SCALE_MAX =  3.0;
	public static final double SCALE_DELTA =  0.1;
	public static final double SCALE_MINPOS = 1.0;
	public static final double SCALE_MAXPOS = 6.0;

	/**
	 * m_arrX and m_arrY are parallel: index i of each gives one point, and the loaders check that
	 * both have equal size before accepting a load.
	 */
	private final ArrayList<Double> m_arrX = new ArrayList<Double>();
	private final ArrayList<Double> m_arrY = new ArrayList<Double>();
	private int m_Id = 0;
    private int m_iColor = SigmaPlot.COLOR_CURVE[0];
	/**
	 * Name or formula text; when it is empty the curve is neither a function nor data.
	 */
	private String m_strFunction = "";
	/**
	 * Chooses function or data once m_strFunction is non-empty; reset leaves this flag unchanged,
	 * so only the name decides emptiness.
	 */
	private boolean m_bFunction = true;
	private boolean m_bSymbol = false;
	private boolean m_bLine = true;
	private int m_iLineSize = LINESIZE_MEDIUM;

	private Activity m_Activity = null;
	private SigmaApp m_Application = null;
	
	/**
	 * Keeps the activity and its SigmaApp, which setFunction and updateData use to obtain a
	 * parser; any exception here is swallowed, and then reset may not have run.
	 */
	public SigmaCurve(Activity Act) {
		try {
			
			// ---- Variabili delocalizzate a livello di applicazione
			m_Activity = Act;
			m_Application = (SigmaApp)(m_Activity.getApplication());
			reset();
		}catch(Throwable e){}		
	}

	/**
	 * Builds a curve with no application, so getApplication returns null.
	 */
	public SigmaCurve() {
		m_Id = 0;
		m_Activity = null;
		m_Application = null;
		reset();
	}
	
	public void setId(int Id) {
		m_Id = Id;
	}
	
	public int getId() {
		return m_Id;
	}
	
	public SigmaApp getApplication() {
		return m_Application;
	}
	
	public int getPoints() {
		return m_arrX.size();
	}
	
	// line thickness
	public int getLineSize() {
		return m_iLineSize;
	}
	
	/**
	 * Values outside LINESIZE_SMALL..LINESIZE_MAX are ignored and the previous thickness stays.
	 */
	public void setLineSize(int Sz) {
		if(Sz < LINESIZE_SMALL || Sz > LINESIZE_MAX)
			return;
		m_iLineSize = Sz;
	}
	
	// ---- resettabile
	public void reset() {
		try {
			m_iColor = Color.WHITE;
			m_strFunction = "";
			m_arrX.clear();
			m_arrY.clear();
			m_bSymbol = false;
			m_bLine = true;
			m_iLineSize = LINESIZE_MEDIUM;
		} catch(Throwable e){}		
	}
	
	// ---- copia
	public void copy(SigmaCurve Curve) {
		try {
			reset();
			m_Application = Curve.getApplication();
			setStyle(Curve.getColor(),Curve.getLine(),Curve.getSymbol());
			setLineSize(Curve.getLineSize());
			if(Curve.isFunction())
				setFunction(Curve.getFunction(),Curve.getXmin(),Curve.getXmax(),Curve.getPoints());
			else
			if(Curve.isData() && Curve.getPoints() > 0){
				m_strFunction = Curve.getFunction();
				m_bFunction = false;
				for(int i = 0; i < Curve.getPoints(); i++)
					addValue(Curve.getX(i),Curve.getY(i));
			}
		} catch(Throwable e){}	
	}
	
	// ---- modifica lo stile
	public void setStyle(int Color, boolean Line, boolean Symbol) {
		m_iColor = Color;
		m_bSymbol = Symbol;
		m_bLine = Line;
	}
	
	public int getColor() {
		return m_iColor;
	}

	public void setColor(int Color) {
		m_iColor = Color;
	}
	
	public String getFunction() {
		return m_strFunction;
	}
	
	// ---- restituisce i dati
	public String getData(){
		String Data = "";
		try {
			for(int i = 0; i < getPoints(); i++){
				Data += "" + getX(i) + " " + getY(i);
				if(i < (getPoints() - 1))
					Data += "\n";
			}
		} catch(Throwable e){
			Data = "";
		}
		return Data;
	}
	
	// ---- aggiorna dati
	public boolean updateData(String Data) {
		if(Data == null)
			return false;
		boolean Good = false;
		try {
			String[] D = Data.split("\n");
			if(D.length < 2 || D.length > MAXPOINTS)
				return false;
			ArrayList<Double> arrX = new ArrayList<Double>();
			ArrayList<Double> arrY = new ArrayList<Double>();
			arrX.clear();
			arrY.clear();
			double X,Y;
			String Xs,Ys;
			int Points = 0;
			// ---- proviamo a decodificare i dati forniti
            SigmaParser Par = new SigmaParser(getApplication());
			for(int i = 0; i < D.length; i++){
				// Exactly one space must separate the two values; a doubled space gives more than
				// two fields and rejects the whole text.
				String[] V = D[i].split(" ");
				if(V.length != 2)
					return false;
				// A plain number is converted directly, and anything else is evaluated by
				// SigmaParser, whose answer beginning with '!' marks an error.
				if(SigmaApp.isNumber(V[0])) {
					X = SigmaApp.toNumber(V[0]);
				}else{
					Xs = Par.doParse(V[0]);
			    	if(Xs.charAt(0) == '!')
			    		return false;
			    	X = SigmaApp.toNumber(Xs);					
				}
				if(SigmaApp.isNumber(V[1])) {
					Y = SigmaApp.toNumber(V[1]);
				}else{
					Ys = Par.doParse(V[1]);
			    	if(Ys.charAt(0) == '!')
			    		return false;			    
			    	Y = SigmaApp.toNumber(Ys);	
				}
				arrX.add(X);
	    		arrY.add(Y);
	    		Points++;		
			}
			// ---- aggiorna valori in memoria
			if(Points < MINPOINTS || Points > MAXPOINTS)
				return false;
			if(arrX.size() != arrY.size())
				return false;
			m_arrX.clear();
			m_arrY.clear();
			for(int i = 0; i < Points; i++){
				m_arrX.add(arrX.get(i));
				m_arrY.add(arrY.get(i));
			}
			Good = true;
		} catch(Throwable e){
			Good = false;
		}
		return Good;
	}
	
	/**
	 * True only for a non-empty name with m_bFunction set; isData is the counterpart, so an empty
	 * curve is neither.
	 */
	public boolean isFunction() {
		boolean bFunction = true;
		if(m_strFunction.equals(""))
			bFunction = false;
		else
			bFunction = m_bFunction;
		return bFunction;
	}
	
	public boolean isData() {
		boolean bData = false;
		if(m_strFunction.equals(""))
			bData = false;
		else
			bData = !m_bFunction;
		return bData;
	}
	
	public boolean getLine() {
		return m_bLine;
	}
	
	public void setLine(boolean Line) {
		m_bLine = Line;
	}
	
	public boolean getSymbol() {
		return m_bSymbol;
	}

	public void setSymbol(boolean Symbol) {
		m_bSymbol = Symbol;
	}
	
	/**
	 * getX, getY, getXmin and getXmax return 0 instead of throwing for a missing index. An empty
	 * curve therefore reports the range 0..0, which setFunction widens to SCALE_MIN..SCALE_MAX.
	 */
	public double getX(int Pos) {
		double r = 0;
		try {
			r = m_arrX.get(Pos);
		}catch(Throwable e) {
			r = 0;
		}
		return r;
	}
	
	/**
	 * Returns the first stored X, which is the smallest only when the X values ascend, as they do
	 * after setFunction.
	 */
	public double getXmin() {
		double r = 0;
		try {
			r = m_arrX.get(0);
		}catch(Throwable e) {
			r = 0;
		}
		return r;
	}

	public double getXmax() {
		double r = 0;
		try {
			r = m_arrX.get(m_arrX.size() - 1);
		}catch(Throwable e) {
			r = 0;
		}
		return r;
	}
	
	public double getY(int Pos) {
		double r = 0;
		try {
			r = m_arrY.get(Pos);
		} catch(Throwable e) {
			r = 0;
		}
		return r;
	}

	/**
	 * Appends to both lists with no MAXPOINTS check.
	 */
	public void addValue(double X, double Y) {
		try {
			m_arrX.add(X);
		    m_arrY.add(Y);
		}catch(Throwable e) {}			
	}
	
	/**
	 * Column numbers arrive as 1-based text, so "1" and "3" select indices 0 and 2; sRows counts
	 * the leading rows to skip.
	 */
	public boolean setData(String Function, String Text, String xCol, String yCol, String sRows) {
		if(!SigmaApp.isInteger(xCol))
			return false;
		if(!SigmaApp.isInteger(yCol))
			return false;
		if(!SigmaApp.isInteger(sRows))
			return false;
		return setData(Function,Text,SigmaApp.toInteger(xCol) - 1,SigmaApp.toInteger(yCol) - 1,SigmaApp.toInteger(sRows));
	}
	
	/**
	 * Splits the text into rows on newlines and into columns on single spaces. The curve is reset
	 * after the argument checks, and each explicit rejection after that resets it again. Every
	 * column of a used row must be numeric, not only the X and Y columns, and each used row needs
	 * the same column count as the first. The text must be 7 to SigmaApp.FILE_MAXSIZE characters
	 * long and the name 4 to 63.
	 */
	public boolean setData(String Function, String Text, int xCol, int yCol, int sRows) {
		if(Function == null)
			return false;
		if(Text == null)
			return false;
		if(xCol < 0 || yCol < 0 || xCol == yCol || sRows < 0)
			return false;
		int Len = Text.length();
		if(Len < 7 || Len > SigmaApp.FILE_MAXSIZE) // 2 Mb
			return false;
		if(Function.length() < 4 || Function.length() > 63)
			return false;
		try {
			String sRow = "\n";
			String sCol = " ";
			String[] Rows = Text.split(sRow);	
			if(Rows.length < 2)
				return false;
			reset();
			boolean bCols = false;
			int NumCols = 0;
    		String[] Cols;
			for(int r = 0; r < Rows.length; r++){	
    			// Rows before index sRows are skipped before any column check; with sRows 1, a
    			// header row is skipped this way.
    			if(r < sRows) // ---- skip di riga
    				continue;
				Cols = Rows[r].split(sCol);
				int cCols = Cols.length;
				if(cCols < 2 || xCol >= cCols || yCol >= cCols) {
					reset();
					return false; // ---- meno di due colonne oppure indice colonna errato
				}
				if(!bCols){ // ---- prima riga
					bCols = true;
					NumCols = cCols;
				}else{
					if(cCols != NumCols) {
						reset();
						return false; // ---- numero di colonne variabili
					}
				}
				for(int c = 0; c < cCols; c++){ // ---- acquisizione
					if(!SigmaApp.isNumber(Cols[c])) {
						reset();
						return false; // ---- valore non numerico
					}else{
						if(c == xCol)
							m_arrX.add(SigmaApp.toNumber(Cols[c]));
						else
						if(c == yCol)
							m_arrY.add(SigmaApp.toNumber(Cols[c]));
					}
				}
			}
			if(m_arrX.size() != m_arrY.size()) {
				reset();
				return false;
			}
			m_strFunction = Function;
			m_bFunction = false;
		} catch(Throwable e){
			return false;
		}
		return true;
	}

	/**
	 * Takes semicolon-separated X and Y lists whose lengths must both equal Points, e.g. "0;1;2"
	 * and "4;5;6" with Points 3. The curve is reset first, so a count mismatch or a non-numeric
	 * entry leaves it empty.
	 */
	public boolean setData(String Function, String xSep, String ySep, int Points) {
		if(Function == null || xSep == null || ySep == null) 
			return false;
		if(Points < MINPOINTS || Points > MAXPOINTS) 
			return false;
		try {
	    	reset();
			String Sep = ";";
			String[] sX = xSep.split(Sep);
			String[] sY = ySep.split(Sep);	
			int NumX = sX.length;
			int NumY = sY.length;
			if(Points != NumX || Points != NumY)
				return false;
			for(int r = 0; r < Points; r++) {
				if(!SigmaApp.isNumber(sX[r]) || !SigmaApp.isNumber(sY[r])){
					reset();
					return false; // ---- valori non numerici
				}
				// ---- acquisizione
				m_arrX.add(SigmaApp.toNumber(sX[r]));
				m_arrY.add(SigmaApp.toNumber(sY[r])); 
			}
			// ---- dati OK
			if(m_arrX.size() != m_arrY.size()) {
				reset();
				return false;
			}
			m_strFunction = Function;
			m_bFunction = false;		
		} catch(Throwable e){
			return false;
		}
		return true;
	}
	
	/**
	 * Keeps the current first X, last X and name. On an empty curve the name is empty, so
	 * setFunction rejects the call.
	 */
	public boolean setPoints(int Points) {
		return setFunction(getFunction(),getXmin(),getXmax(),Points);
	}
	
	/**
	 * Resamples the current formula over a new range with the current point count, going through
	 * every check in setFunction.
	 */
	public boolean setRange(double XMin, double XMax) {
		return setFunction(getFunction(),XMin,XMax,getPoints());
	}
	
	// ---- nuova funzione con intervallo e numero di punti correnti
	public boolean setFunction(String Function) {
		return setFunction(Function,getXmin(),getXmax(),getPoints());
	}
	
 	/**
 	 * Samples the formula at Points evenly spaced X values from XMin to XMax. A request whose name
 	 * (ignoring case), range and count all match the current curve returns false without
 	 * resampling. Points is clamped to MINPOINTS..MAXPOINTS, so 1 becomes 2. The formula is tried
 	 * once at XMax, and an answer starting with '!' rejects it before the stored points are
 	 * touched. A failure during sampling resets the curve.
 	 */
 	public boolean setFunction(String Function, double XMin, double XMax, int Points) {
		if(Function == null)
			return false;
		if(XMin > XMax)
			return false;
		if(Function.length() < 1 || Function.length() > 100) // max (1; 100)
			return false;
		if(Function.equalsIgnoreCase(m_strFunction) && XMin == getXmin() && XMax == getXmax() && Points == getPoints())
			return false;
		if(Points < MINPOINTS)
			Points = MINPOINTS;
		if(Points > MAXPOINTS)
			Points = MAXPOINTS;
		// XMin > XMax was rejected above, so this catches only equal bounds, such as 0..0 from an
		// empty curve.
		if(XMin >= XMax){ // situazione iniziale
			XMin = SCALE_MIN;
			XMax = SCALE_MAX;
		}
		// With the default -3..3 and 60 points, the step is 6/59, about 0.1017.
		double XStep = (XMax - XMin) / (Points - 1);
		double X = XMin;
		char cErr;
		String Fun = Function.toUpperCase(SigmaApp.LOCALET);
		// ---- se il parser esiste lo riutilizziamo
		SigmaParser Par = getApplication().getParser();
		if(Par == null)
			Par = new SigmaParser(getApplication());
		try {
	    	Par.doFunction(Function,XMax,true); // prova rapida, x = XMax
	    	cErr = Par.getAns().charAt(0);
		} catch(Throwable e){
	    	return false;
		}
		if(cErr == '!') // errore
			return false;
		try {
			// A formula that is itself a number, such as "2.5", is stored as that constant at
			// every X without calling the parser.
			boolean isConst = SigmaApp.isNumber(Fun);
			double dVal = 0;
			if(isConst)
				dVal = SigmaApp.toNumber(Fun);
			else
				dVal = 0;
			m_arrX.clear();
	    	m_arrY.clear();
			m_arrX.add(X);
	    	// ---- evitiamo di rivalutare la stessa funzione per formule costanti
			if(isConst)
	    		m_arrY.add(dVal);
			else{
				try {
	    			m_arrY.add(Par.doFunction(Fun,m_arrX.get(0), true));
	    	    	cErr = Par.getAns().charAt(0);
	    		} catch(Throwable e){
					reset();
	    	    	return false;
	    		}
	    		if(cErr == '!'){ // errore
	    			reset();
	    	    	return false;
	    		}
			}
			// ---- calcolo punti
			for(int I = 1; I < (Points - 1); I++){
				X += XStep;
				m_arrX.add(X);
				if(isConst)
					m_arrY.add(dVal);
				else
					m_arrY.add(Par.doFunction(Fun,m_arrX.get(I), true));
			}
			m_arrX.add(XMax);
			if(isConst)
				m_arrY.add(dVal);
			else
				m_arrY.add(Par.doFunction(Fun,m_arrX.get(Points - 1), true));
			// ---- dati calcolati, impostiamo
			m_strFunction = Function;
			// The kind is set only after all points exist; any failure above has already reset the
			// name to empty.
			m_bFunction = true;
		} catch(Throwable e){
			reset();
			return false;
		}
		return true;
	}
}
