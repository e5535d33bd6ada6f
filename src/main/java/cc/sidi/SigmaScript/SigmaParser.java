/*
 * Evaluates calculator expressions, solves one-variable equations and formats doubles for display.
 * doParse normalises the input into m_strExpression, primes a character cursor with getFirstChar
 * and getToken, then descends through parseLevel1 to parseLevel8 by precedence, with evalOperator,
 * evalFunction and evalVariable supplying values; the number lands in m_fAns and its text in
 * m_strAns. doFunction, doGuess and doSolve write X into the variable map and re-run doParse on
 * the stored expression, checking m_bError after each call, and doGuess and doSolve pass the
 * search bracket through the A and B entries. Errors travel as SigmaException and become message
 * text inside doParse. The static formatting and rounding helpers use no instance state.
 */
package cc.sidi.SigmaScript;

import java.math.BigInteger;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * All parsing state lives in instance fields shared by every method, so calls on one instance must
 * not overlap.
 */
class SigmaParser
{

	/**
	 * Inputs whose length is outside 1..MAXLENGTH make doParse return an empty string without
	 * evaluating; the constant also caps the length of an exact factorial result before doParse
	 * falls back to the double value.
	 */
	public static final int MAXLENGTH = 200;
	/**
	 * Upper bound accepted by setNumericIter.
	 */
	public static final int MAXITER = 200;
	/**
	 * Fixed-point and exponent patterns used by autoFormat; the _SHORT pair is chosen when its
	 * bShort flag is set.
	 */
	public static final String FLOATFORMAT = "%.20f";
	public static final String EXPFORMAT = "%.12e";
	public static final String FLOATFORMAT_SHORT = "%.8f";
	public static final String EXPFORMAT_SHORT = "%.4e";

	/**
	 * Token kinds set by getToken. TOKENTYPE_NOTHING covers both the end of input and operator or
	 * parenthesis tokens, which are told apart by whether m_strToken is empty.
	 */
	public static final int TOKENTYPE_NOTHING = 0;
	public static final int TOKENTYPE_DELIMITER = 1;
	public static final int TOKENTYPE_NUMBER = 2;
	public static final int TOKENTYPE_VARIABLE = 3;
	public static final int TOKENTYPE_FUNCTION = 4;
	public static final int TOKENTYPE_UNKNOWN = 5;
	/**
	 * Operator codes returned by getOperatorID and dispatched in evalOperator; OPERATOR_UNKNOWN
	 * (0) ends every operator loop in the parseLevel methods.
	 */
	public static final int OPERATOR_UNKNOWN = 0;
	public static final int OPERATOR_PLUS = 1;
	public static final int OPERATOR_MINUS = 2;
	public static final int OPERATOR_MULT = 3;
	public static final int OPERATOR_DIV = 4;
	public static final int OPERATOR_MODULO = 5;
	public static final int OPERATOR_PERCENTAGE = 6;
	public static final int OPERATOR_POWER = 7;
	public static final int OPERATOR_FACTORIAL = 8;

	/**
	 * SCALE_MIN, SCALE_MAX and SCALE_DELTA give the fallback scan that doGuess uses when both
	 * bracket ends are equal: from -3 to 3 in steps of 0.1.
	 */
	public static final double SCALE_MAX = +3.0d;
	public static final double SCALE_MIN = -3.0d;
	public static final double SCALE_MAXPOS = +6.0d;
	public static final double SCALE_MINPOS = +1.0d;
	public static final double SCALE_DELTA = 0.1d;

	public static final double EPS = 1e-12d;
	public static final double PI = +3.1415926535897932d;
	public static final double EN = +2.7182818284590452d;

	/**
	 * Supplies localized message strings and is handed to each SigmaException and SigmaFunc.
	 */
	private SigmaApp m_Application = null;

	/**
	 * True only after parseLevel1 has stored an assignment during the latest parse; doParse,
	 * doGuess and doSolve each start by clearing it.
	 */
	private boolean m_bVarset = false;
	/**
	 * When set, getToken rejects A and B as plain variable tokens with error 309, because doGuess
	 * and doSolve keep the search bracket under those names in m_Var.
	 */
	private boolean m_bSolving = false;

	/**
	 * Iteration limit for each stage of doSolve and the step count of the doGuess scan;
	 * setNumericIter keeps it in 1..MAXITER.
	 */
	private int m_nIter = 60;
	/**
	 * Bracket width at which doSolve stops; setNumericTol keeps it in [1e-13, 1].
	 */
	private double m_fTol = 1e-5d;
	/**
	 * Only 1 makes the trigonometric functions work in degrees; 0 and 2 both take the radian paths
	 * in evalFunction, and only 0 turns inverse-trig results into symbolic multiples of π.
	 */
	private int m_iAngleUnit = -1;

	/**
	 * Last expression prepared by a polishing parse. A doParse call with bPolish false evaluates
	 * this field instead of its argument, which then only gates the length check and the factorial
	 * shortcut; this is how the solver re-evaluates one equation for many X values.
	 */
	private String m_strExpression = "";
	/**
	 * Cursor into m_strExpression: m_iPosition is the index of m_cExpression, which becomes '\0'
	 * once the index passes the end, so a literal NUL character also ends the input.
	 */
	private int m_iPosition = -1;
	private char m_cExpression = '\0';
	/**
	 * Current token text and kind, filled by getToken and read by every parseLevel method.
	 */
	private String m_strToken = "";
	private int m_TokenType = -1;
	/**
	 * Numeric result of the latest successful parse. It is written only after parsing finishes, so
	 * ANS inside an expression reads the previous result; the solver also reads it after each
	 * doParse to get f(X).
	 */
	private double m_fAns = 0.0d;
	/**
	 * Display text of the latest result, or the localized message of the latest error.
	 */
	private String m_strAns = "";

	/**
	 * Set by doParse when evaluation throws; the solver checks it after every doParse call and
	 * stops on true.
	 */
	private boolean m_bError = false;
	/**
	 * True only when doSolve ended through one of its convergence tests; reaching the iteration
	 * limit leaves it false.
	 */
	private boolean m_bConverged = false;

	/**
	 * User variables keyed by name in insertion order, which the index-based accessors rely on.
	 * Putting an existing key keeps its place; once a 129th distinct key goes in, the oldest entry
	 * is dropped. The solver also writes X, A and B here, and these count toward the cap.
	 */
	private final Map<String, Double> m_Var = new LinkedHashMap<String, Double>()
	{
		private static final long	serialVersionUID	= 1L;

		@Override protected boolean removeEldestEntry(final Map.Entry<String, Double> eldest)
		{
			// Evicts the eldest entry right after an insert pushes the size past 128.
			return size() > 128;
		}
	};

	/**
	 * Only stored and returned by its accessors in this class.
	 */
	private int m_iNumericFormat;


	/**
	 * Starts with numeric format 1, angle unit 0, an empty expression and result, and an empty
	 * variable map.
	 */
	SigmaParser(SigmaApp sigmaapp)
	{
		m_Application = sigmaapp;

		m_iNumericFormat = 1;
		m_iAngleUnit = 0;

		m_strExpression = "";
		m_iPosition = -1;
		m_cExpression = '\0';
		m_fAns = 0.0d;
		m_strAns = "";
		m_strToken = "";
		m_TokenType = TOKENTYPE_NOTHING;

		m_bConverged = false;
	}


	public void setSolving(boolean bSolving)
	{
		m_bSolving = bSolving;
	}


	public boolean isVarset()
	{
		return m_bVarset;
	}


	public int getNumericIter()
	{
		return m_nIter;
	}


	/**
	 * Values outside 1..MAXITER are ignored without error, keeping the previous limit.
	 */
	public void setNumericIter(int nIter)
	{
		if (nIter < 1 || nIter > MAXITER)
			return;
		m_nIter = nIter;
	}


	public double getNumericTol()
	{
		return m_fTol;
	}


	/**
	 * Values outside [1e-13, 1] are ignored without error, keeping the previous tolerance.
	 */
	public void setNumericTol(double fTol)
	{
		if (fTol < 1.0e-13d || fTol > 1.0d)
			return;
		m_fTol = fTol;
	}


	public boolean isConverged()
	{
		return m_bConverged;
	}


	public int getNumericFormat()
	{
		return m_iNumericFormat;
	}


	public void setNumericFormat(int iFormat)
	{
		m_iNumericFormat = iFormat;
	}


	public int getAngleUnit()
	{
		return m_iAngleUnit;
	}


	/**
	 * Accepts 0, 1 or 2; anything else is ignored.
	 */
	public void setAngleUnit(int iAngle)
	{
		if (iAngle < 0 || iAngle > 2)
			return;
		m_iAngleUnit = iAngle;
	}


	/**
	 * Evaluates an expression at X = fValue. With bAns true, sEquation is polished and becomes
	 * m_strExpression; with bAns false the stored m_strExpression is re-evaluated and sEquation is
	 * not read. Any error returns 0, which callers can only tell apart from a true zero through
	 * the message left in m_strAns.
	 */
	public double doFunction(String sEquation, double fValue, boolean bAns)
	{
		try
		{
			m_bError = false;
			m_bVarset = false;

			// X is written before parsing so the expression can read it; it stays in m_Var
			// afterwards.
			m_Var.put("X", fValue);
			if (bAns)
				doParse(sEquation, true);
			else
				doParse(m_strExpression, false);
			if (m_bError)
				return 0.0d;

			return m_fAns;

		} catch (Throwable et)
		{
			m_strAns = m_Application.getResources().getString(R.string.strInvalidFunctionX);
			return 0.0d;
		}
	}


	/**
	 * Searches for a sign-changing bracket of f(X) starting from [a, b] and stores it in A and B.
	 * It returns true at once if f(a) and f(b) already differ in sign; otherwise it steps from a,
	 * up to NMAX times, in the direction in which |f| shrinks, and reports whether the final ends
	 * bracket a root. Example with X^2-2 and a = b = 0: the scan covers [-3, 3], f(-3) = 7 and
	 * f(-2.9) = 6.41, so it steps right until f(-1.4) = -0.04 and stores [-1.5, -1.4].
	 */
	private boolean doGuess(double a, double b)
	{
		double a0 = 0.0d;
		double b0 = 0.0d;

		try
		{
			m_bVarset = false;

			int NMAX = m_nIter;
			double dx;
			// Orders the ends so dx is positive.
			if (a > b)
			{
				b0 = a;
				a = b;
				b = b0;
			}
			// Equal ends, including the default 0 and 0, switch to the fixed scan over [SCALE_MIN,
			// SCALE_MAX] with 60 steps of SCALE_DELTA.
			if (a == b)
			{
				NMAX = 60;
				a = SCALE_MIN;
				b = SCALE_MAX;
				dx = SCALE_DELTA;
			} else
				dx = (b - a) / NMAX;

			m_bError = false;

			m_Var.put("A", a);
			m_Var.put("B", b);
			m_Var.put("X", a);
			doParse(m_strExpression, false);
			if (m_bError)
				return false;
			b0 = m_fAns;

			m_Var.put("X", b);
			doParse(m_strExpression, false);
			if (m_bError)
				return false;
			// Already a bracket: A and B keep the ordered input ends.
			if ((m_fAns * b0) < 0.0d)
				return true;

			// Comparing f(a + dx) with f(a) tells which way |f| decreases and so which way to
			// walk.
			m_Var.put("X", a + dx);
			doParse(m_strExpression, false);
			if (m_bError)
				return false;
			double a1 = m_fAns;

			// step from a towards the zero until the function changes sign
			boolean bFound = false;
			if (b0 < 0.0d)
			{
				// f(a) negative and rising to the right: a moves right, and a hit sets bFound so
				// the bracket becomes [a - dx, a] below.
				if (a1 > b0)
				{
					for (int n = 0; n < NMAX; n++)
					{
						a += dx;
						m_Var.put("X", a);
						doParse(m_strExpression, false);
						if (m_bError)
							return false;
						if (m_fAns >= 0.0d)
						{
							bFound = true;
							break;
						}
					}
				} else if (a1 < b0)
				{
					// f(a) negative and falling to the right: a moves left, and on a hit b becomes
					// the previous point a + dx, giving [a, a + dx].
					for (int n = 0; n < NMAX; n++)
					{
						a -= dx;
						m_Var.put("X", a);
						doParse(m_strExpression, false);
						if (m_bError)
							return false;
						if (m_fAns >= 0.0d)
						{
							b = a + dx;
							break;
						}
					}
				}
			} else if (b0 > 0.0d)
			{
				// f(a) positive and rising to the right: a moves left until f is non-positive,
				// giving [a, a + dx].
				if (a1 > b0)
				{
					for (int n = 0; n < NMAX; n++)
					{
						a -= dx;
						m_Var.put("X", a);
						doParse(m_strExpression, false);
						if (m_bError)
							return false;
						if (m_fAns <= 0.0d)
						{
							b = a + dx;
							break;
						}
					}
				} else if (a1 < b0)
				{
					// f(a) positive and falling to the right: a moves right, and a hit gives [a -
					// dx, a] through bFound.
					for (int n = 0; n < NMAX; n++)
					{
						a += dx;
						m_Var.put("X", a);
						doParse(m_strExpression, false);
						if (m_bError)
							return false;
						if (m_fAns <= 0.0d)
						{
							bFound = true;
							break;
						}
					}
				}
			}
			// If f(a) is exactly zero, f(a + dx) equals f(a), or a walk ends without a hit, no
			// bracket is formed here and the sign test at the end decides.
			if (bFound)
			{
				b = a;
				a -= dx;
			}

			// Both ends are re-evaluated because the walk may have moved them.
			m_Var.put("X", a);
			doParse(m_strExpression, false);
			if (m_bError)
				return false;
			a0 = m_fAns;

			m_Var.put("X", b);
			doParse(m_strExpression, false);
			if (m_bError)
				return false;
			b0 = m_fAns;

			// roundFormat trims the error that builds up over repeated steps: a value such as
			// -1.4000000000000012 prints as "-1.400" and reads back as -1.4.
			String sFormatA = SigmaParser.roundFormat(a);
			try
			{
				a = Double.parseDouble(sFormatA);
			} catch (Throwable et)
			{
				m_strAns = m_Application.getResources().getString(R.string.strInvalidEquation);
				return false;
			}

			String sFormatB = SigmaParser.roundFormat(b);
			try
			{
				b = Double.parseDouble(sFormatB);
			} catch (Throwable et)
			{
				m_strAns = m_Application.getResources().getString(R.string.strInvalidEquation);
				return false;
			}

			m_Var.put("A", a);
			m_Var.put("B", b);

			// The result uses f at the unrounded ends, while A and B receive the rounded ones.
			return ((a0 * b0) < 0.0d);

		} catch (Throwable et)
		{
			m_strAns = m_Application.getResources().getString(R.string.strInvalidEquation);
			return false;
		}
	}


	/**
	 * Finds a root of the equation in X and returns it as display text, also leaving it in m_fAns.
	 * It takes a bracket from A and B, or from the default scan, refines it by interpolated
	 * bisection for up to m_nIter steps, and if that does not converge restarts from the guessed
	 * bracket with a safeguarded interpolation stage for another m_nIter steps. Every failure
	 * returns a localized message that is also left in m_strAns.
	 */
	public String doSolve(String sEquation)
	{
		try
		{
			m_bVarset = false;
			m_bError = false;
			m_bConverged = false;
			boolean bDefaultGuess = true;

			double a0 = 0.0d;
			double b0 = 0.0d;
			double a = 0.0d;
			double b = 0.0d;

			// A missing A or B makes get return null and the unboxing throw, which selects the
			// default scan.
			try
			{
				a = m_Var.get("A").doubleValue();
				b = m_Var.get("B").doubleValue();

				bDefaultGuess = false;
			} catch (Throwable et)
			{
				a = 0.0d;
				b = 0.0d;
				bDefaultGuess = true;
			}

			// The first parse polishes sEquation into m_strExpression and reports syntax errors
			// before any search; later parses reuse the stored text.
			m_Var.put("X", a);
			doParse(sEquation, true);
			if (m_bError)
				return m_strAns;
			// A failed user bracket falls back to the default scan once; a failed default scan
			// ends the solve.
			if (!doGuess(a, b))
				if (bDefaultGuess)
					return m_strAns = m_Application.getResources().getString(R.string.strInvalidEquationRange);
				else if (!doGuess(0.0d, 0.0d))
					return m_strAns = m_Application.getResources().getString(R.string.strInvalidEquationRange);
			try
			{
				a = m_Var.get("A").doubleValue();
				b = m_Var.get("B").doubleValue();
			} catch (Throwable et)
			{
				return m_strAns = m_Application.getResources().getString(R.string.strInvalidEquationRange);
			}

			m_Var.put("X", a);
			doParse(m_strExpression, false);
			if (m_bError)
				return m_strAns;
			double fa = m_fAns;

			m_Var.put("X", b);
			doParse(m_strExpression, false);
			if (m_bError)
				return m_strAns;
			double fb = m_fAns;

			// Same-signed ends mean no root is bracketed.
			if ((fa * fb) > 0.0d)
				return m_strAns = m_Application.getResources().getString(R.string.strInvalidEquationRange);

			// c starts at the midpoint; fc is evaluated at X = b, so it equals fb here and fa*fc
			// below is zero only when an end is already a root.
			double c = 0.5d * (a + b);
			m_Var.put("X", b);
			doParse(m_strExpression, false);
			if (m_bError)
				return m_strAns;
			double fc = m_fAns;
			double fTol = m_fTol;

			if ((fa * fc) >= 0.0d)
			{
				if ((fa * fc) > 0.0d)
				{
					m_fAns = 0.0d;
					return m_strAns = "0";
				}
				// An end is a root: b is returned unless fa itself is zero, in which case a.
				if (fa != 0.0d)
					m_fAns = b;
				else
					m_fAns = a;

				m_strAns = SigmaParser.autoFormat(m_fAns);
				m_bConverged = true;
				return m_strAns;
			}

			double d = a;
			double e = a;
			double s = 1.0d;
			double p = 1.0d;
			double q = 1.0d;
			double r = 1.0d;
			double fHalf = 1.0d;

			// interpolated bisection; the bracket from the guess is kept for the Brent stage
			a0 = a;
			b0 = b;
			fb = fc;
			if (a > b)
			{
				a = b0;
				b = a0;
				fb = fa;
				fa = fc;
			}
			// With f(a) positive the function falls across the bracket, so a keeps the positive
			// side and b the negative side; the else branch handles a rising function with all
			// sign tests reversed.
			if (fa > 0.0d)
			{
				for (int n = 0; n < m_nIter; n++)
				{
					// Bracket narrower than the tolerance: return its midpoint.
					if (((b - a) < fTol))
					{
						m_fAns = 0.5d * (a + b);
						m_strAns = autoFormat(m_fAns);

						m_bConverged = true;
						return m_strAns;
					}

					m_Var.put("X", c);
					doParse(m_strExpression, false);
					if (m_bError)
						return m_strAns;
					fc = m_fAns;

					bDefaultGuess = false;

					// c within tolerance of a: if f(c) is still positive, a moves to c and c
					// bisects toward b; otherwise c already lies on or past the root and is
					// returned.
					if ((c - a) < fTol)
					{
						if (fc > 0.0d)
						{
							a = c;
							fa = fc;
							c = 0.5d * (b + c);
						} else
						{
							m_fAns = c;
							m_strAns = autoFormat(m_fAns);

							m_bConverged = true;
							return m_strAns;
						}
					} else if ((b - c) < fTol)
					{
						// Mirror of the test above for c within tolerance of b.
						if (fc < 0.0d)
						{
							b = c;
							fb = fc;
							c = 0.5d * (a + c);
						} else
						{
							m_fAns = c;
							m_strAns = autoFormat(m_fAns);

							m_bConverged = true;
							return m_strAns;
						}
					} else if ((fa > fc) && (fc > fb))
					{
						// When fa > fc > fb the three values are monotone and an inverse quadratic
						// step is tried: p and e are the offsets of a and b from c, and d becomes
						// the offset from c to where the interpolating curve x(f) reaches f = 0.
						d = Denominator(fa, fc, fb);
						if (d != 0.0d)
						{
							p = a - c;
							e = b - c;
							d = Numerator(p, e, fa, fc, fb) / d;
							// The step is accepted only if c + d stays strictly inside (a, b);
							// before c moves, the end on the same side of the root as c is
							// replaced by c.
							if ((d > p) && (d < e))
							{
								if (fc > 0.0d)
								{
									fa = fc;
									a = c;
								} else if (fc < 0.0d)
								{
									fb = fc;
									b = c;
								} else
								{
									m_fAns = c;
									m_strAns = autoFormat(m_fAns);

									m_bConverged = true;
									return m_strAns;
								}
								c = c + d;
							} else
							{
								bDefaultGuess = true;
							}
						} else
						{
							bDefaultGuess = true;
						}
					} else
					{
						bDefaultGuess = true;
					}

					// Bisection fallback: a positive f(c) makes c the new a; otherwise c becomes
					// the new b and a stays. c then moves to the midpoint of the new bracket, e.g.
					// a = 0, b = 2, c = 1 with f(1) < 0 gives b = 1 and c = 0.5.
					if (bDefaultGuess)
					{
						if (fc > 0.0d)
						{
							fa = fc;
						} else
						{
							fb = fc;
							b = c;
							c = a;
						}
						a = c;
						c = 0.5d * (b + c);
					}
				}

			} else
			{
				for (int n = 0; n < m_nIter; n++)
				{
					if (((b - a) < fTol))
					{
						m_fAns = 0.5d * (a + b);
						m_strAns = autoFormat(m_fAns);

						m_bConverged = true;
						return m_strAns;
					}

					m_Var.put("X", c);
					doParse(m_strExpression, false);
					if (m_bError)
						return m_strAns;
					fc = m_fAns;

					bDefaultGuess = false;

					// Rising case: a keeps the negative side and b the positive side, so every
					// sign test is the reverse of the falling case.
					if ((c - a) < fTol)
					{
						if (fc < 0.0d)
						{
							a = c;
							fa = fc;
							c = 0.5d * (b + c);
						} else
						{
							m_fAns = c;
							m_strAns = autoFormat(m_fAns);

							m_bConverged = true;
							return m_strAns;
						}
					} else if ((b - c) < fTol)
					{
						if (fc > 0.0d)
						{
							b = c;
							fb = fc;
							c = 0.5d * (a + c);
						} else
						{
							m_fAns = c;
							m_strAns = autoFormat(m_fAns);

							m_bConverged = true;
							return m_strAns;
						}
					} else if ((fa < fc) && (fc < fb))
					{
						// Monotone rising triple: same inverse quadratic step as above.
						d = Denominator(fa, fc, fb);
						if (d != 0.0d)
						{
							p = a - c;
							e = b - c;
							d = Numerator(p, e, fa, fc, fb) / d;
							if ((d > p) && (d < e))
							{
								if (fc < 0.0d)
								{
									fa = fc;
									a = c;
								} else if (fc > 0.0d)
								{
									fb = fc;
									b = c;
								} else
								{
									m_fAns = c;
									m_strAns = autoFormat(m_fAns);

									m_bConverged = true;
									return m_strAns;
								}
								c = c + d;
							} else
							{
								bDefaultGuess = true;
							}
						} else
						{
							bDefaultGuess = true;
						}
					} else
					{
						bDefaultGuess = true;
					}

					// Bisection fallback for the rising case: a negative f(c) makes c the new a,
					// otherwise c the new b.
					if (bDefaultGuess)
					{
						if (fc < 0.0d)
						{
							fa = fc;
						} else
						{
							fb = fc;
							b = c;
							c = a;
						}

						a = c;
						c = 0.5d * (b + c);
					}
				}
			}

			// Brent's method on the bracket from the guess
			a = a0;
			// d and e hold the latest and the previous step lengths; starting both at the full
			// width lets the first iteration try interpolation.
			b = b0;
			d = e = b - a;

			m_Var.put("X", a);
			// Re-parsing with polishing restores m_strExpression and checks it again before the
			// loop.
			doParse(sEquation, true);
			if (m_bError)
				return m_strAns;
			fa = m_fAns;

			m_Var.put("X", b);
			doParse(m_strExpression, false);
			if (m_bError)
				return m_strAns;
			fb = m_fAns;

			// c is the contrapoint: b is the current estimate and c the end whose value has the
			// opposite sign.
			c = b;
			fc = fb;
			for (int n = 0; n < m_nIter; n++)
			{
				// If b and c share a sign, the root lies between a and b, so c is reset to the
				// previous estimate a and both step lengths to the bracket width.
				if (((fb > 0.0d) && (fc > 0.0d)) || ((fb < 0.0d) && (fc < 0.0d)))
				{
					c = a;
					fc = fa;
					e = d = b - a;
				}
				// Swap so b is the end with the smaller |f|, used as the current estimate.
				if (Math.abs(fc) < Math.abs(fb))
				{
					a = b;
					b = c;
					c = a;
					fa = fb;
					fb = fc;
					fc = fa;
				}
				// fHalf is half the distance from b to c; the search ends when it is within the
				// tolerance or f(b) is exactly zero.
				fHalf = 0.5d * (c - b);
				if ((Math.abs(fHalf) <= fTol) || (fb == 0.0d))
				{
					m_fAns = b;
					m_strAns = autoFormat(m_fAns);

					m_bConverged = true;
					return m_strAns;
				}
				// Interpolate only if the previous step was not tiny and |f| is shrinking: a
				// secant step when a equals c, else inverse quadratic interpolation through a, b
				// and c, with p/q as the proposed step.
				if ((Math.abs(e) >= fTol) && (Math.abs(fa) > Math.abs(fb)))
				{
					s = fb / fa;
					if (a == c)
					{
						p = 2.0d * fHalf * s;
						q = 1.0d - s;
					} else
					{
						q = fa / fc;
						r = fb / fc;
						p = s * ((2.0d * fHalf * q * (q - r)) - (b - a) * (r - 1.0d));
						q = (q - 1.0d) * (r - 1.0d) * (s - 1.0d);
					}
					// Keeps p positive and moves the sign of the step into q.
					if (p > 0.0d)
						q = -q;
					p = Math.abs(p);
					double fMin1 = 3.0d * fHalf * q - Math.abs(fTol * q);
					double fMin2 = Math.abs(e * q);
					// The interpolated step is accepted only if it is shorter than 1.5 times the
					// half-width, less a tolerance term, and shorter than half the step before
					// last; otherwise the stage bisects.
					if ((2.0d * p) < ((fMin1 < fMin2) ? fMin1 : fMin2))
					{
						e = d;
						d = p / q;
					} else
					{
						d = fHalf;
						e = d;
					}
				} else
				{
					d = fHalf;
					e = d;
				}
				// The old estimate becomes a. A step no longer than fTol is replaced by +fTol when
				// fTol exceeds |fHalf|, otherwise by fHalf.
				a = b;
				fa = fb;
				if (Math.abs(d) > fTol)
					b = b + d;
				else
				{
					if (fTol > Math.abs(fHalf))
						b = b + fTol;
					else
						b = b + fHalf;
				}
				m_Var.put("X", b);
				doParse(m_strExpression, false);
				if (m_bError)
					return m_strAns;
				fb = m_fAns;
			}

			// Iteration limit reached: the midpoint of a and c is returned with m_bConverged still
			// false.
			m_fAns = 0.5d * (a + c);
			m_strAns = autoFormat(m_fAns);

			return m_strAns;

		} catch (Throwable et)
		{
			return m_strAns = m_Application.getResources().getString(R.string.strInvalidEquation);
		}
	}


	/**
	 * Parses with polishing, so the text becomes the new m_strExpression.
	 */
	public String doParse(String sEquation)
	{
		return doParse(sEquation, true);
	}


	/**
	 * Evaluates one expression and returns its display text, or a message with m_bError set on
	 * failure. With bPolish the input is normalised and stored in m_strExpression; the cursor is
	 * then primed and parseLevel1 runs the recursive descent from assignment down to literals.
	 */
	public String doParse(String sEquation, boolean bPolish)
	{
		try
		{
			m_bVarset = false;
			m_bError = false;

			int L = sEquation.length();
			// Empty or over-long input returns "" and leaves m_fAns and m_strAns unchanged.
			if ((L < 1) || (L > MAXLENGTH))
				return "";

			// Short inputs that are just "fac(n)" or "fact(n)" with a whole n get an exact BigInteger
			// result, e.g. fact(20) gives 2432902008176640000. Results longer than MAXLENGTH switch to
			// the double value. This path returns early and sets neither m_fAns nor m_strAns.
			if ((L >= 6) && (L <= 9))
			{
				String sPre = sEquation.toUpperCase(SigmaApp.LOCALET).trim();
				if (sPre.startsWith("FAC") || sPre.startsWith("FACT"))
				{
					int iStart = sPre.indexOf('(');
					if (iStart >= 0)
					{
						int iEnd = sPre.indexOf(')');
						if ((iEnd > iStart + 1) && (iEnd == sPre.length() - 1))
						{
							if (SigmaApp.isInteger(sPre.substring(iStart + 1, iEnd)))
							{
								long iValue = SigmaApp.toInteger(sPre.substring(iStart + 1, iEnd));
								SigmaFunc oFun = new SigmaFunc(m_Application);
								sEquation = oFun.Factorial(BigInteger.valueOf(iValue)).toString();
								if (sEquation.length() > MAXLENGTH)
								{
									sEquation = autoFormat(oFun.Factorial(iValue));
								}
								return sEquation;
							}
						}
					}
				}
			}

			if (bPolish)
			{
				// Empty rand() and time() get a dummy argument because a function call must carry
				// one: with "()" parseNumber would meet ")" and fail. evalFunction ignores the
				// argument of both.
				m_strExpression = Pattern.compile("rand\\(\\)", Pattern.CASE_INSENSITIVE).matcher(sEquation).replaceAll("rand(0)");
				m_strExpression = Pattern.compile("time\\(\\)", Pattern.CASE_INSENSITIVE).matcher(m_strExpression).replaceAll("time(0)");

				// The words for infinity and NaN become divisions that produce those IEEE values
				// through evalOperator, e.g. "-Infinity" turns into "-(1/0)".
				m_strExpression = Pattern.compile("Infinity", Pattern.CASE_INSENSITIVE).matcher(m_strExpression).replaceAll("(1/0)");
				m_strExpression = Pattern.compile("\u221e", Pattern.CASE_INSENSITIVE).matcher(m_strExpression).replaceAll("(1/0)");
				m_strExpression = Pattern.compile("NaN", Pattern.CASE_INSENSITIVE).matcher(m_strExpression).replaceAll("(0/0)");
				// Greek and root symbols are rewritten to ASCII names because isAlpha accepts only
				// A-Z and '_', so getToken would reject them.
				m_strExpression = Pattern.compile("\u03C0", Pattern.CASE_INSENSITIVE).matcher(m_strExpression).replaceAll("PI");
				m_strExpression = Pattern.compile("\u03a0", Pattern.CASE_INSENSITIVE).matcher(m_strExpression).replaceAll("PI");
				m_strExpression = Pattern.compile("\u221A", Pattern.CASE_INSENSITIVE).matcher(m_strExpression).replaceAll("SQRT");

				m_strExpression = Pattern.compile("\u03B50", Pattern.CASE_INSENSITIVE).matcher(m_strExpression).replaceAll("EPS0");
				m_strExpression = Pattern.compile("\u03950", Pattern.CASE_INSENSITIVE).matcher(m_strExpression).replaceAll("EPS0");
				m_strExpression = Pattern.compile("\u039C0", Pattern.CASE_INSENSITIVE).matcher(m_strExpression).replaceAll("MU0");
				m_strExpression = Pattern.compile("\\u03BC0", Pattern.CASE_INSENSITIVE).matcher(m_strExpression).replaceAll("MU0");

			}

			// getFirstChar and getToken must run first: every parse level expects m_strToken to
			// already hold the current token.
			getFirstChar();
			getToken();
			// Nothing to parse: only whitespace, or a lone operator or parenthesis such as "(" or
			// "-".
			if ((m_TokenType == TOKENTYPE_NOTHING) && (m_cExpression == '\0'))
				throw new SigmaException(m_Application, 4);


			m_fAns = parseLevel1();
			// Leftover input means parsing stopped early: an operator or parenthesis such as the
			// ")" of "2)" gives error 101 naming it, any other token gives error 5.
			if ((m_TokenType != TOKENTYPE_NOTHING) || (m_strToken.length() > 0))
			{
				if (m_TokenType == TOKENTYPE_NOTHING)
					throw new SigmaException(m_Application, 101, m_strToken);
				throw new SigmaException(m_Application, 5);
			}

			// Results of expressions that contain ASIN, ACOS or ATAN anywhere are shown
			// symbolically when within about 1e-12 of a listed angle, e.g. asin(1)*2 shows as "π"
			// in unit 0 and acos(0) as "90" in unit 1.
			String sUpper = m_strExpression.toUpperCase(SigmaApp.LOCALET);
			if (sUpper.contains("ASIN") || sUpper.contains("ACOS") || sUpper.contains("ATAN"))
			{

				if (m_iAngleUnit == 0)
				{
					if ((m_fAns > 0.5235987755972988d) && (m_fAns < 0.5235987755992988d))
					{
						m_strAns = "\u03C0/6";
					} else if ((m_fAns > -0.5235987755992988d) && (m_fAns < -0.5235987755972988d))
					{
						m_strAns = "-\u03C0/6";
					} else if ((m_fAns > 0.7853981633964483d) && (m_fAns < 0.7853981633984483d))
					{
						m_strAns = "\u03C0/4";
					} else if ((m_fAns > -0.7853981633984483d) && (m_fAns < -0.7853981633964483d))
					{
						m_strAns = "-\u03C0/4";
					} else if ((m_fAns > 1.0471975511955975d) && (m_fAns < 1.0471975511975977d))
					{
						m_strAns = "\u03C0/3";
					} else if ((m_fAns > -1.0471975511975977d) && (m_fAns < -1.0471975511955975d))
					{
						m_strAns = "-\u03C0/3";
					} else if ((m_fAns > 1.5707963267938965d) && (m_fAns < 1.5707963267958966d))
					{
						m_strAns = "\u03C0/2";
					} else if ((m_fAns > -1.5707963267958966d) && (m_fAns < -1.5707963267938965d))
					{
						m_strAns = "-\u03C0/2";
					} else if ((m_fAns > 2.3561944901913447d) && (m_fAns < 2.356194490193345d))
					{
						m_strAns = "3*\u03C0/4";
					} else if ((m_fAns > -2.356194490193345d) && (m_fAns < -2.3561944901913447d))
					{
						m_strAns = "-3*\u03C0/4";
					} else if ((m_fAns > 2.094395102392195d) && (m_fAns < 2.0943951023941954d))
					{
						m_strAns = "2*\u03C0/3";
					} else if ((m_fAns > -2.0943951023941954d) && (m_fAns < -2.094395102392195d))
					{
						m_strAns = "-2*\u03C0/3";
					} else if ((m_fAns > 3.141592653588793d) && (m_fAns < 3.141592653590793d))
					{
						m_strAns = "\u03C0";
					} else if ((m_fAns > -3.141592653590793d) && (m_fAns < -3.141592653588793d))
					{
						m_strAns = "-\u03C0";
					} else if ((m_fAns > 4.71238898038369d) && (m_fAns < 4.71238898038569d))
					{
						m_strAns = "3*\u03C0/2";
					} else if ((m_fAns > -4.71238898038569d) && (m_fAns < -4.71238898038369d))
					{
						m_strAns = "-3*\u03C0/2";
					} else
					{
						m_strAns = autoFormat(m_fAns);
					}
				} else if (m_iAngleUnit == 1)
				{
					if ((m_fAns > 29.999999999999d) && (m_fAns < 30.000000000001))
					{
						m_strAns = "30";
					} else if ((m_fAns > -30.000000000001d) && (m_fAns < -29.999999999999))
					{
						m_strAns = "-30";
					} else if ((m_fAns > 44.999999999999d) && (m_fAns < 45.000000000001))
					{
						m_strAns = "45";
					} else if ((m_fAns > -45.000000000001d) && (m_fAns < -44.999999999999))
					{
						m_strAns = "-45";
					} else if ((m_fAns > 59.999999999999d) && (m_fAns < 60.000000000001))
					{
						m_strAns = "60";
					} else if ((m_fAns > -60.000000000001d) && (m_fAns < -59.999999999999))
					{
						m_strAns = "-60";
					} else if ((m_fAns > 89.999999999999d) && (m_fAns < 90.000000000001))
					{
						m_strAns = "90";
					} else if ((m_fAns > -90.000000000001d) && (m_fAns < -89.999999999999))
					{
						m_strAns = "-90";
					} else if ((m_fAns > 119.999999999999d) && (m_fAns < 120.000000000001))
					{
						m_strAns = "120";
					} else if ((m_fAns > -120.000000000001d) && (m_fAns < -119.999999999999))
					{
						m_strAns = "-120";
					} else if ((m_fAns > 134.999999999999d) && (m_fAns < 135.000000000001))
					{
						m_strAns = "135";
					} else if ((m_fAns > -135.000000000001d) && (m_fAns < -134.999999999999))
					{
						m_strAns = "-135";
					} else if ((m_fAns > 179.999999999999d) && (m_fAns < 180.000000000001))
					{
						m_strAns = "180";
					} else if ((m_fAns > -180.000000000001d) && (m_fAns < -179.999999999999))
					{
						m_strAns = "-180";
					} else if ((m_fAns > 269.999999999999d) && (m_fAns < 270.000000000001))
					{
						m_strAns = "270";
					} else if ((m_fAns > -270.000000000001d) && (m_fAns < -269.999999999999))
					{
						m_strAns = "-270";
					} else
					{
						m_strAns = autoFormat(m_fAns);
					}
				} else
				{
					m_strAns = autoFormat(m_fAns);
				}
			} else
			{
				m_strAns = autoFormat(m_fAns);
			}

			m_bError = false;

		} catch (SigmaException esp)
		{
			m_strAns = esp.get();
			m_bError = true;
		} catch (Throwable et)
		{
			// Throwables other than SigmaException, such as the NumberFormatException from a
			// literal like "1.2.3", get the generic invalid-expression message.
			m_strAns = m_Application.getResources().getString(R.string.strInvalidExpression);
			m_bError = true;
		}

		return m_strAns;
	}


	/**
	 * Characters that join into one operator token, so "**" and "//" arrive whole. '-' is not
	 * among them, so "*-" splits into "*" and "-".
	 */
	private boolean isDelimeter(char c)
	{
		return ("&|<>=+/*%^!\u00F7".indexOf(c) != -1);
	}


	/**
	 * Identifier characters: ASCII letters in either case and underscore.
	 */
	private boolean isAlpha(char c)
	{
		return ("ABCDEFGHIJKLMNOPQRSTUVWXYZ_".indexOf(Character.toUpperCase(c)) != -1);
	}


	private boolean isDigitDot(char c)
	{
		return ("0123456789.".indexOf(c) != -1);
	}


	private boolean isDigit(char c)
	{
		return ("0123456789".indexOf(c) != -1);
	}


	/**
	 * Rejects names of built-in constants, functions and commands, compared in upper case, and any
	 * name starting with '_'. An empty name makes charAt throw and is rejected too.
	 */
	private boolean isValidVariableName(String token)
	{
		try
		{
			String sData = token.toUpperCase(SigmaApp.LOCALET);
			if (sData.equals("AUTH"))
				return false;
			if (sData.equals("AUTHOR"))
				return false;
			if (sData.equals("DEV"))
				return false;
			if (sData.equals("DEVELOPER"))
				return false;
			if (sData.equals("JDOE"))
				return false;
			if (sData.equals("PI"))
				return false;
			if (sData.equals("E"))
				return false;
			if (sData.equals("\u03a0"))
				return false;
			if (sData.equals("\u221A"))
				return false;
			if (sData.equals("_Q"))
				return false;
			if (sData.equals("Q"))
				return false;
			if (sData.equals("_M"))
				return false;
			if (sData.equals("ME"))
				return false;
			if (sData.equals("MP"))
				return false;
			if (sData.equals("_K"))
				return false;
			if (sData.equals("_KB"))
				return false;
			if (sData.equals("KB"))
				return false;
			if (sData.equals("_KT"))
				return false;
			if (sData.equals("KT"))
				return false;
			if (sData.equals("_KBT"))
				return false;
			if (sData.equals("KBT"))
				return false;
			if (sData.equals("_H"))
				return false;
			if (sData.equals("H"))
				return false;
			if (sData.equals("_C"))
				return false;
			if (sData.equals("C"))
				return false;
			if (sData.equals("_E"))
				return false;
			if (sData.equals("EPS0"))
				return false;
			if (sData.equals("_N"))
				return false;
			if (sData.equals("NA"))
				return false;
			if (sData.equals("G"))
				return false;
			if (sData.equals("RI"))
				return false;
			if (sData.equals("MU0"))
				return false;
			if (sData.equals("F"))
				return false;
			if (sData.equals("RM"))
				return false;
			if (sData.equals("ANS"))
				return false;
			if (sData.equals("EXP"))
				return false;
			if (sData.equals("LN"))
				return false;
			if (sData.equals("LOG"))
				return false;
			if (sData.equals("EXP"))
				return false;
			if (sData.equals("SIN"))
				return false;
			if (sData.equals("COS"))
				return false;
			if (sData.equals("TAN"))
				return false;
			if (sData.equals("RAD"))
				return false;
			if (sData.equals("RADIAN"))
				return false;
			if (sData.equals("DEG"))
				return false;
			if (sData.equals("DEGREE"))
				return false;
			if (sData.equals("ABS"))
				return false;
			if (sData.equals("SIGN"))
				return false;
			if (sData.equals("INT"))
				return false;
			if (sData.equals("RAND"))
				return false;
			if (sData.equals("FACT"))
				return false;
			if (sData.equals("GCD"))
				return false;
			if (sData.equals("LCM"))
				return false;
			if (sData.equals("COMB"))
				return false;
			if (sData.equals("PERM"))
				return false;
			if (sData.equals("ERF"))
				return false;
			if (sData.equals("INFINITY"))
				return false;
			if (sData.equals("NAN"))
				return false;
			if (sData.equals("ZERO"))
				return false;
			if (sData.equals("NONE"))
				return false;
			if (sData.equals("SET"))
				return false;
			if (sData.equals("UNSET"))
				return false;
			if (sData.equals("VAR"))
				return false;
			if (sData.equals("VARLIST"))
				return false;
			if (sData.equals("SOLVE"))
				return false;
			if (sData.equals("PLOT"))
				return false;
			if (sData.equals("TOL"))
				return false;
			if (sData.equals("ITER"))
				return false;
			if (sData.equals("I"))
				return false;
			if (sData.equals("J"))
				return false;

			char cStart = sData.charAt(0);
			if (cStart == '_')
				return false;

		} catch (Throwable et)
		{
			return false;
		}

		return true;
	}


	/**
	 * Advances the cursor; past the end m_cExpression stays '\0' however often it is called.
	 */
	private void getChar()
	{
		++m_iPosition;
		if (m_iPosition < m_strExpression.length())
			m_cExpression = m_strExpression.charAt(m_iPosition);
		else
			m_cExpression = '\0';
	}


	private void getFirstChar()
	{
		m_iPosition = 0;
		if (m_strExpression.length() > 0)
			m_cExpression = m_strExpression.charAt(m_iPosition);
		else
			m_cExpression = '\0';
	}


	@SuppressWarnings("static-method")
	private boolean isMinus(char c)
	{
		return (c == '-');
	}


	private boolean isWhiteSpace(char c)
	{
		return (c == ' ') || (c == '\t');
	}


	/**
	 * Reads the next token from the cursor into m_strToken and m_TokenType, leaving the cursor on
	 * the first character after it.
	 */
	private void getToken() throws SigmaException
	{
		m_TokenType = TOKENTYPE_NOTHING;
		m_strToken = "";

		while (isWhiteSpace(m_cExpression))
			getChar();

		if (m_cExpression == '\0')
		{
			m_TokenType = TOKENTYPE_NOTHING;
			return;
		}
		// A minus is always a single-character token, so the parser alone decides between
		// subtraction and negation.
		if (isMinus(m_cExpression))
		{
			m_TokenType = TOKENTYPE_NOTHING;
			m_strToken += m_cExpression;
			getChar();
			return;
		}

		if ((m_cExpression == '(') || (m_cExpression == ')'))
		{
			m_TokenType = TOKENTYPE_NOTHING;
			m_strToken += m_cExpression;
			getChar();
			return;

		} else if (isDelimeter(m_cExpression))
		{
			m_TokenType = TOKENTYPE_NOTHING;
			// A '!' ends the run so postfix factorial never absorbs the next operator: "3!+1"
			// yields "!" and then "+".
			while (isDelimeter(m_cExpression) && !m_strToken.endsWith("!"))
			{
				m_strToken += m_cExpression;
				getChar();
			}
			return;

		} else if (isDigitDot(m_cExpression))
		{
			m_TokenType = TOKENTYPE_NUMBER;
			while (isDigitDot(m_cExpression))
			{
				m_strToken += m_cExpression;
				getChar();
			}
			// Exponent part, so "2.5e-3" is one token. An 'e' not followed by a sign or digit, as
			// in "2e" or "2ex", raises error 1.
			if ((m_cExpression == 'e') || (m_cExpression == 'E'))
			{
				m_strToken += m_cExpression;
				getChar();
				if ((m_cExpression != '+') && (m_cExpression != '-') && (!isDigit(m_cExpression)))
					throw new SigmaException(m_Application, 1, m_strToken);
				if ((m_cExpression == '+') || (m_cExpression == '-'))
				{
					m_strToken += m_cExpression;
					getChar();
				}
				while (isDigit(m_cExpression))
				{
					m_strToken += m_cExpression;
					getChar();
				}
			}
			return;

		} else if (isAlpha(m_cExpression))
		{
			// Identifiers continue with letters, digits and '_'; spaces after them are skipped, so
			// "sin (x)" is still a function call.
			while (isAlpha(m_cExpression) || isDigit(m_cExpression))
			{
				m_strToken += m_cExpression;
				getChar();
			}
			while (isWhiteSpace(m_cExpression))
			{
				getChar();
			}
			// An identifier followed by '(' is a function name; anything else is a variable or
			// constant.
			if (m_cExpression == '(')
			{
				m_TokenType = TOKENTYPE_FUNCTION;
			} else
			{
				m_TokenType = TOKENTYPE_VARIABLE;
				String sData = m_strToken.toUpperCase(SigmaApp.LOCALET);
				if (m_bSolving && ((sData.equals("A") || sData.equals("B"))))
					throw new SigmaException(m_Application, 309, m_strToken);
			}

		} else
		{

			// Any other character, such as ',' or '$', makes the rest of the input the text of
			// error 1.
			m_TokenType = TOKENTYPE_UNKNOWN;
			while (m_cExpression != '\0')
			{
				m_strToken += m_cExpression;
				getChar();
			}
			throw new SigmaException(m_Application, 1, m_strToken);
		}
	}


	/**
	 * Top level: an identifier followed directly by '=' assigns the value of the right-hand side;
	 * anything else is a plain expression. Only a leading name can be assigned, so "2+x=3" ends
	 * with error 101 on the leftover "=".
	 */
	private double parseLevel1() throws SigmaException
	{
		if (m_TokenType == TOKENTYPE_VARIABLE)
		{
			while (isWhiteSpace(m_cExpression))
				getChar();
			if (m_cExpression == '=')
			{
				String sName = m_strToken;

				// The first call consumes "=", the second loads the first token of the right-hand
				// side.
				getToken();
				getToken();
				double fValue = parseLevel2();
				String sData = sName.toUpperCase(SigmaApp.LOCALET);
				// The name is checked only after the right-hand side is evaluated, so errors in
				// the right-hand side are reported before a rejected name.
				if (!isValidVariableName(sName))
					throw new SigmaException(m_Application, 301);

				char cStart = sData.charAt(0);
				if (cStart >= '0' && cStart <= '9')
					throw new SigmaException(m_Application, 300);
				if (!sData.matches("[A-Z0-9]*"))
					throw new SigmaException(m_Application, 300);

				// Stored under the upper-case name, so x=3 and X=3 set the same entry.
				m_Var.put(sData, Double.valueOf(fValue));
				m_bVarset = true;

				return fValue;
			}
		}
		return parseLevel2();
	}


	/**
	 * Left-associative addition and subtraction: 10-3-2 is (10-3)-2 = 5.
	 */
	private double parseLevel2() throws SigmaException
	{
		int iOperator = 0;
		double fValue = parseLevel3();
		iOperator = getOperatorID(m_strToken);

		while ((iOperator == OPERATOR_PLUS) || (iOperator == OPERATOR_MINUS))
		{
			getToken();
			fValue = evalOperator(iOperator, fValue, parseLevel3());
			iOperator = getOperatorID(m_strToken);
		}
		return fValue;
	}


	/**
	 * Multiplicative level: '*', '/', '÷', '//' through SigmaFunc.Modulus, and binary '%' where
	 * a%b is a*b/100, e.g. 50%20 = 10.
	 */
	private double parseLevel3() throws SigmaException
	{
		int iOperator = 0;
		double fValue = parseLevel4();
		iOperator = getOperatorID(m_strToken);

		while ((iOperator == OPERATOR_MULT) || (iOperator == OPERATOR_DIV) || (iOperator == OPERATOR_MODULO) || (iOperator == OPERATOR_PERCENTAGE))
		{
			getToken();
			fValue = evalOperator(iOperator, fValue, parseLevel4());
			iOperator = getOperatorID(m_strToken);
		}
		return fValue;
	}


	/**
	 * One leading minus negates a whole power chain, so -2^2 is -4, and "2*-3" works because
	 * parseLevel3 passes the '-' here. A second minus, as in "--2", reaches parseNumber as a token
	 * and fails with error 7.
	 */
	private double parseLevel4() throws SigmaException
	{
		if (getOperatorID(m_strToken) == OPERATOR_MINUS)
		{
			getToken();
			return -parseLevel5();

		} else
		{
			return parseLevel5();
		}
	}


	/**
	 * Power is left-associative: 2^3^2 is (2^3)^2 = 64. A minus after the power sign negates the
	 * next operand alone: 2^-3 is 0.125.
	 */
	private double parseLevel5() throws SigmaException
	{
		int iOperator = 0;
		double fValue = parseLevel6();
		iOperator = getOperatorID(m_strToken);

		while (iOperator == OPERATOR_POWER)
		{
			getToken();
			boolean bNegative = (getOperatorID(m_strToken) == OPERATOR_MINUS);
			if (bNegative)
				getToken();
			fValue = evalOperator(iOperator, fValue, bNegative ? -parseLevel6() : parseLevel6());
			iOperator = getOperatorID(m_strToken);
		}
		return fValue;
	}


	/**
	 * Postfix factorial, repeatable and applied left to right: 3!! is (3!)! = 720.
	 */
	private double parseLevel6() throws SigmaException
	{
		double fValue = 0.0d;

		int iOperator = 0;
		fValue = parseLevel7();
		iOperator = getOperatorID(m_strToken);

		while (iOperator == OPERATOR_FACTORIAL)
		{
			getToken();
			fValue = evalOperator(iOperator, fValue, 0.0d);
			iOperator = getOperatorID(m_strToken);
		}
		return fValue;
	}


	/**
	 * A function applies to the parenthesised group that follows, so sin(x)^2 squares the sine.
	 */
	private double parseLevel7() throws SigmaException
	{
		if (m_TokenType == TOKENTYPE_FUNCTION)
		{
			String sFunction = m_strToken;
			getToken();
			return evalFunction(sFunction, parseLevel8());

		} else
		{
			return parseLevel8();
		}
	}


	/**
	 * Parenthesised group parsed from the additive level, so an assignment inside fails; a missing
	 * ')' gives error 3.
	 */
	private double parseLevel8() throws SigmaException
	{
		double fValue = 0.0d;

		if ((m_TokenType == TOKENTYPE_NOTHING) && (m_strToken.equals("(")))
		{
			getToken();
			fValue = parseLevel2();
			if ((m_TokenType != TOKENTYPE_NOTHING) || (!m_strToken.equals(")")))
				throw new SigmaException(m_Application, 3);
			getToken();

		} else
		{
			fValue = parseNumber();
		}

		return fValue;
	}


	/**
	 * Literal or variable; anything else is error 6 if the input has run out and error 7
	 * otherwise.
	 */
	private double parseNumber() throws SigmaException
	{
		double fValue = 0.0d;
		switch (m_TokenType)
		{
		case TOKENTYPE_NUMBER:
			fValue = Double.parseDouble(m_strToken);
			getToken();
			break;

		case TOKENTYPE_VARIABLE:
			fValue = evalVariable(m_strToken);
			getToken();
			break;

		default:
			if (m_strToken.length() == 0)
				throw new SigmaException(m_Application, 6);
			else
				throw new SigmaException(m_Application, 7);
		}
		return fValue;
	}


	/**
	 * Maps token text to an operator code; parentheses, '=' and runs such as "+*" map to
	 * OPERATOR_UNKNOWN.
	 */
	private int getOperatorID(String sOperator)
	{
		if (sOperator.equals("+"))
		{
			return OPERATOR_PLUS;
		} else if (sOperator.equals("-"))
		{
			return OPERATOR_MINUS;
		} else if (sOperator.equals("*"))
		{
			return OPERATOR_MULT;
		} else if (sOperator.equals("/"))
		{
			return OPERATOR_DIV;
		} else if (sOperator.equals("\u00F7"))
		{
			return OPERATOR_DIV;
		} else if (sOperator.equals("//"))
		{
			return OPERATOR_MODULO;
		} else if (sOperator.equals("%"))
		{
			return OPERATOR_PERCENTAGE;
		} else if ((sOperator.equals("^") || sOperator.equals("**")))
		{
			return OPERATOR_POWER;
		} else if (sOperator.equals("!"))
		{
			return OPERATOR_FACTORIAL;
		}

		return OPERATOR_UNKNOWN;
	}


	/**
	 * Division follows IEEE rules, so 1/0 is Infinity and 0/0 is NaN, which the polishing in
	 * doParse relies on. A new SigmaFunc is built on every call.
	 */
	private double evalOperator(int iOperator, double fOperand1, double fOperand2) throws SigmaException
	{
		SigmaFunc mth = new SigmaFunc(m_Application);

		switch (iOperator)
		{
		case OPERATOR_PLUS:
			return fOperand1 + fOperand2;

		case OPERATOR_MINUS:
			return fOperand1 - fOperand2;

		case OPERATOR_MULT:
			return fOperand1 * fOperand2;

		case OPERATOR_DIV:
			return fOperand1 / fOperand2;

		case OPERATOR_MODULO:
			return mth.Modulus(fOperand1, fOperand2);

		case OPERATOR_PERCENTAGE:
			return fOperand1 * fOperand2 * 0.01d;

		case OPERATOR_POWER:
			return Math.pow(fOperand1, fOperand2);

		case OPERATOR_FACTORIAL:
			return mth.Factorial(fOperand1);
		}

		throw new SigmaException(m_Application, 104);
	}


	/**
	 * Applies a named one-argument function matched case-insensitively; an unknown name raises
	 * error 102 with the name as typed. In degree mode the inverse functions scale their radian
	 * results to degrees. INT floors, so int(-2.5) is -3; RAND, RND, RANDOM and TIME ignore their
	 * argument, and TIME returns the current epoch milliseconds.
	 */
	private double evalFunction(String sFunction, double fValue) throws SigmaException
	{
		final String sOriginal = sFunction;
		sFunction = sFunction.toUpperCase(SigmaApp.LOCALET);
		SigmaFunc mth = new SigmaFunc(m_Application);

		if (sFunction.equals("ABS"))
			return Math.abs(fValue);
		else if (sFunction.equals("EXP"))
			return Math.exp(fValue);
		else if (sFunction.equals("SIGN"))
			return SigmaFunc.Sign(fValue);
		else if (sFunction.equals("SGN"))
			return SigmaFunc.Sign(fValue);
		else if (sFunction.equals("SQRT"))
			return Math.sqrt(fValue);
		else if (sFunction.equals("LN"))
			return Math.log(fValue);
		else if (sFunction.equals("LOG"))
			return Math.log10(fValue);
		else if (sFunction.equals("LOG10"))
			return Math.log10(fValue);
		else if (sFunction.equals("LOG2"))
			return Math.log(fValue) / Math.log(2.0d);

		else if (sFunction.equals("SIN"))
		{
			// Exact zeros for whole multiples of 180 degrees or of PI avoid the residue Math.sin
			// leaves, e.g. sin(pi) gives 0 rather than about 1.2e-16.
			int nNear = 0;

			if (m_iAngleUnit == 1)
			{
				nNear = (int) Math.floor(fValue);
				if ((fValue == nNear) && ((nNear % 180) == 0))
					return 0.0d;

				// Scales the degree argument to radians.
				fValue = fValue * 0.017453292519943295d;
			} else
			{
				if ((fValue / PI) == (int) Math.floor(fValue / PI))
					return 0.0d;
			}

			return Math.sin(fValue);

		} else if (sFunction.equals("COS"))
		{
			int nNear = 0;

			if (m_iAngleUnit == 1)
			{
				nNear = (int) Math.floor(fValue);
				// Exact zero at whole degrees that are multiples of 90 but not 180, e.g. cos(90)
				// and cos(270).
				if ((fValue == nNear) && ((nNear % 180) != 0) && ((nNear % 90) == 0))
					return 0.0d;

				fValue = fValue * 0.017453292519943295d;
			} else
			{
				// zero at odd multiples of pi/2
				double fHalf = fValue / 1.5707963267948966d;
				nNear = (int) Math.floor(fValue / PI);
				// For cos(pi/2), fHalf is exactly 1 and x/PI is 0.5, so 0 is returned.
				if (((int) Math.floor(fHalf) == fHalf) && (nNear != (fValue / PI)))
					return 0.0d;
			}

			return Math.cos(fValue);

		} else if (sFunction.equals("TAN"))
		{
			int nNear = 0;

			if (m_iAngleUnit == 1)
			{
				nNear = (int) Math.floor(fValue);
				// Whole degrees: 0 at multiples of 180 and positive infinity at the other
				// multiples of 90 on either side, e.g. tan(90) and tan(-90).
				if (fValue == nNear)
				{
					if ((nNear % 180) == 0)
						return 0.0d;
					if (((nNear % 180) != 0) && ((nNear % 90) == 0))
						return Double.POSITIVE_INFINITY;
				}

				fValue = fValue * 0.017453292519943295d;
			} else
			{
				// Radian counterpart: 0 at multiples of PI and positive infinity at the odd
				// multiples of π/2.
				if ((fValue / PI) == (int) Math.floor((fValue / PI)))
					return 0.0d;
				double fHalf = fValue / 1.5707963267948966d;
				nNear = (int) Math.floor(fValue / PI);
				if (((int) Math.floor(fHalf) == fHalf) && (nNear != (fValue / PI)))
					return Double.POSITIVE_INFINITY;
			}

			return Math.tan(fValue);
		}
		else if (sFunction.equals("ASIN"))
			if (m_iAngleUnit == 1)
				return 57.295779513082320876798d * Math.asin(fValue);
			else
				return Math.asin(fValue);
		else if (sFunction.equals("ACOS"))
			if (m_iAngleUnit == 1)
				return 57.295779513082320876798d * Math.acos(fValue);
			else
				return Math.acos(fValue);
		else if (sFunction.equals("ATAN"))
			if (m_iAngleUnit == 1)
				return 57.295779513082320876798d * Math.atan(fValue);
			else
				return Math.atan(fValue);
		else if (sFunction.equals("SINH"))
			return (Math.exp(fValue) - Math.exp(-fValue)) * 0.5d;
		else if (sFunction.equals("COSH"))
			return (Math.exp(fValue) + Math.exp(-fValue)) * 0.5d;
		else if (sFunction.equals("TANH"))
			return Math.tanh(fValue);
		else if (sFunction.equals("CEIL"))
			return Math.ceil(fValue);
		else if (sFunction.equals("FLOOR"))
			return Math.floor(fValue);
		else if (sFunction.equals("INT"))
			return Math.floor(fValue);
		else if (sFunction.equals("RND"))
			return Math.random();
		else if (sFunction.equals("RAND"))
			return Math.random();
		else if (sFunction.equals("RANDOM"))
			return Math.random();
		else if (sFunction.equals("FAC"))
			return mth.Factorial(fValue);
		else if (sFunction.equals("FACT"))
			return mth.Factorial(fValue);
		else if (sFunction.equals("FACTORIAL"))
			return mth.Factorial(fValue);
		else if (sFunction.equals("ERF"))
			return SigmaFunc.Erf(fValue);

		else if (sFunction.equals("ROUND"))
			return Math.round(fValue);
		else if (sFunction.equals("RINT"))
			return Math.rint(fValue);
		else if (sFunction.equals("CBRT"))
			return Math.cbrt(fValue);
		else if (sFunction.equals("TIME"))
			return System.currentTimeMillis();

		else
			throw new SigmaException(m_Application, 102, sOriginal);
	}


	/**
	 * Public lookup of the built-in constants by name, case-insensitive, including Greek-letter
	 * aliases and ANS; an unknown name raises error 105 with the name as given.
	 */
	public double getConstant(String sVariable) throws SigmaException
	{
		final String sOriginal = sVariable;
		sVariable = sVariable.toUpperCase(SigmaApp.LOCALET);
		if (sVariable.equals("PI"))
			return PI;
		else if (sVariable.equals("\u03a0"))
			return PI;
		else if (sVariable.equals("E"))
			return EN;

		else if (sVariable.equals("_K"))
			return 1.38065040e-23d;
		else if (sVariable.equals("_KB"))
			return 1.38065040e-23d;
		else if (sVariable.equals("KB"))
			return 1.38065040e-23d;
		else if (sVariable.equals("_KT"))
			return 0.02585202874d;
		else if (sVariable.equals("_KBT"))
			return 0.02585202874d;
		else if (sVariable.equals("KT"))
			return 0.02585202874d;
		else if (sVariable.equals("KBT"))
			return 0.02585202874d;

		else if (sVariable.equals("_Q"))
			return 1.602176487e-19d;
		else if (sVariable.equals("Q"))
			return 1.602176487e-19d;

		else if (sVariable.equals("_H"))
			return 6.62606896e-34d;
		else if (sVariable.equals("H"))
			return 6.62606896e-34d;

		else if (sVariable.equals("_C"))
			return 299792458d;
		else if (sVariable.equals("C"))
			return 299792458d;

		else if (sVariable.equals("_E"))
			return 8.854187e-12d;
		else if (sVariable.equals("EPS0"))
			return 8.854187e-12d;
		else if (sVariable.equals("\u03950"))
			return 8.854187e-12d;

		else if (sVariable.equals("_N"))
			return 6.02214179e23d;
		else if (sVariable.equals("NA"))
			return 6.02214179e23d;
		else if (sVariable.equals("_G"))
			return 6.67428e-11d;
		else if (sVariable.equals("G"))
			return 6.67428e-11d;
		else if (sVariable.equals("RI"))
			return 1.0973731568527e7d;
		else if (sVariable.equals("F"))
			return 96485.3399d;
		else if (sVariable.equals("RM"))
			return 8.314472d;
		else if (sVariable.equals("MU0"))
			return 1.2566370614e-6d;
		else if (sVariable.equals("\u039C0"))
			return 1.2566370614e-6d;

		else if (sVariable.equals("_M"))
			return 9.109382e-31d;
		else if (sVariable.equals("ME"))
			return 9.109382e-31d;
		else if (sVariable.equals("MP"))
			return 1.672621637e-27d;

		else if (sVariable.equals("ANS"))
			return m_fAns;

		throw new SigmaException(m_Application, 105, sOriginal);
	}


	/**
	 * Resolves a name during parsing: built-in constants and ANS first, then RAND as a fresh
	 * random number, then the variable map. Because built-ins are checked first, an entry of the
	 * same name in m_Var is never reached. Unknown names raise error 103.
	 */
	private double evalVariable(String sVariable) throws SigmaException
	{
		String sData = sVariable.toUpperCase(SigmaApp.LOCALET);
		if (sData.equals("PI"))
			return PI;
		if (sData.equals("E"))
			return EN;
		if (sData.equals("\u03A0"))
			return PI;

		   if (sData.equals("_K")) return 1.38065e-23d;
           if (sData.equals("_KB")) return 1.38065e-23d;
           if (sData.equals("KB")) return 1.38065e-23d;
           if (sData.equals("_KT")) return 0.02585202874d;
           if (sData.equals("_KBT")) return 0.02585202874d;
           if (sData.equals("KT")) return 0.02585202874d;
           if (sData.equals("KBT")) return 0.02585202874d;
		   
		   if (sData.equals("_Q")) return 1.602176e-19d;
           if (sData.equals("Q")) return 1.602176e-19d;
		   
		   if (sData.equals("_H")) return 6.626068e-34d;
           if (sData.equals("H")) return 6.626068e-34d;

		   if (sData.equals("_C")) return 299792458d;
           if (sData.equals("C")) return 299792458d;

           if (sData.equals("_E")) return 8.854187e-12d;
		   if (sData.equals("EPS0")) return 8.854187e-12d;
		   
		   if (sData.equals("_N")) return 6.022141e23d;
 		   if (sData.equals("NA")) return 6.022141e23d;

		   if (sData.equals("G")) return 6.67428e-11d;
           if (sData.equals("RI")) return 1.0973731568527e7d;
		   if (sData.equals("F")) return 96485.3399d;
		   if (sData.equals("RM")) return 8.314472d;
		   if (sData.equals("MU0")) return 1.2566370614e-6d;
		   
		   if (sData.equals("_M")) return 9.109382e-31d;
           if (sData.equals("ME")) return 9.109382e-31d;
		   if (sData.equals("MP")) return 1.672621637e-27d;

		   if (sData.equals("ANS")) return m_fAns;

		if (sData.equals("RAND"))
		{
			return Math.random();
		}

		// Lookup is by upper-case name, matching how parseLevel1 stores assignments.
		if (!m_Var.containsKey(sData))
			throw new SigmaException(m_Application, 103, sVariable);
		return m_Var.get(sData).doubleValue();

	}


	public String getAns()
	{
		return m_strAns;
	}


	/**
	 * Returns the entry at nIndex in insertion order as "NAME = value", or "" for an index out of
	 * range. The entry array is rebuilt on each call, so looping over every index takes time
	 * quadratic in the count.
	 */
	public String getVariable(int nIndex)
	{
		try
		{
			if ((nIndex < 0) || (nIndex >= m_Var.size()))
				return "";
			if (m_Var.size() < 1)
				return "";

			final Set<Map.Entry<String, Double>> entrySet = m_Var.entrySet();
			final Map.Entry[] entryArray = new Map.Entry[entrySet.size()];
			entrySet.toArray(entryArray);

			String sValue = SigmaParser.autoFormat(((Double) entryArray[nIndex].getValue()).doubleValue());

			return String.format(SigmaApp.LOCALET, "%s = %s", entryArray[nIndex].getKey(), sValue);

		} catch (Throwable et)
		{
			return m_Application.getString(R.string.strInvalidVariableName);
		}
	}


	/**
	 * Name at position nIndex in insertion order, or "" when out of range.
	 */
	public String getVariableName(int nIndex)
	{
		try
		{
			if ((nIndex < 0) || (nIndex >= m_Var.size()))
				return "";
			if (m_Var.size() < 1)
				return "";

			final Set<Map.Entry<String, Double>> entrySet = m_Var.entrySet();
			final Map.Entry[] entryArray = new Map.Entry[entrySet.size()];
			entrySet.toArray(entryArray);

			return (String) entryArray[nIndex].getKey();

		} catch (Throwable et)
		{
			return m_Application.getString(R.string.strInvalidVariableName);
		}
	}


	/**
	 * Upper-cases the name before lookup; a missing name raises error 103.
	 */
	public double getVariableValue(String sVariable) throws SigmaException
	{
		String sData = sVariable.toUpperCase(SigmaApp.LOCALET);
		if (!m_Var.containsKey(sData))
			throw new SigmaException(m_Application, 103, sVariable);
		return m_Var.get(sData).doubleValue();
	}


	/**
	 * Replaces the value at position nIndex; putting an existing key keeps its position, so
	 * indices stay stable.
	 */
	public boolean setVariableValue(int nIndex, double fValue)
	{
		try
		{
			if ((nIndex < 0) || (nIndex >= m_Var.size()))
				return false;
			if (m_Var.size() < 1)
				return false;

			final Set<Map.Entry<String, Double>> entrySet = m_Var.entrySet();
			final Map.Entry[] entryArray = new Map.Entry[entrySet.size()];
			entrySet.toArray(entryArray);

			m_Var.put((String) entryArray[nIndex].getKey(), fValue);
			return true;

		} catch (Throwable et)
		{
			return false;
		}
	}


	/**
	 * Stores the name exactly as given; expressions look names up in upper case, so a key that is
	 * not in upper case is not found by them. Adding a new key can evict the oldest entry.
	 */
	public boolean setVariableValue(String sVariable, double fValue)
	{
		try
		{
			m_Var.put(sVariable, fValue);
			return true;

		} catch (Throwable et)
		{
			return false;
		}
	}


	/**
	 * Removes the entry at position iIndex; the entries after it move down one index.
	 */
	public boolean unsetVariable(int iIndex)
	{
		if (iIndex < 0)
			return false;

		boolean bRet = false;
		try
		{
			if ((iIndex < 0) || (iIndex >= m_Var.size()))
				return false;
			if (m_Var.size() < 1)
				return false;

			final Set<Map.Entry<String, Double>> entrySet = m_Var.entrySet();
			final Map.Entry[] entryArray = new Map.Entry[entrySet.size()];
			entrySet.toArray(entryArray);

			bRet = (m_Var.remove((String) entryArray[iIndex].getKey()) != null);

		} catch (Throwable et)
		{
		}
		return bRet;
	}


	/**
	 * The exact string "ALL" clears every variable; other names are removed only on an exact,
	 * case-sensitive key match.
	 */
	public boolean unsetVariable(String sVariable)
	{
		boolean bRet = false;
		try
		{
			if (sVariable.equals("ALL"))
			{
				m_Var.clear();
				return true;
			} else
				bRet = (m_Var.remove(sVariable) != null);

		} catch (Throwable et)
		{
		}
		return bRet;
	}


	public void unsetVariableAll()
	{
		try
		{
			m_Var.clear();

		} catch (Throwable et)
		{
		}
	}


	public int getVariableCount()
	{
		try
		{
			return m_Var.size();

		} catch (Throwable et)
		{
			return 0;
		}
	}



	/**
	 * Normalises a formatted number for display: commas become dots, infinities become ∞ with
	 * their sign, NaN text is returned as is. In exponent form the mantissa loses trailing zeros
	 * and the exponent loses '+' and leading zeros, e.g. "1.2345e+07" becomes "1.2345E7" and
	 * "1.000000000000e-05" becomes "1E-5"; in plain decimals trailing zeros and a bare dot go,
	 * e.g. "2.50" becomes "2.5".
	 */
	public static String postFormat(String sIn)
	{
		String sOut = sIn.replaceAll(",", ".");

		int nEnd = sOut.length();
		// Strings shorter than 2 or longer than 100 characters are returned with only the comma
		// swap.
		if ((nEnd < 2) || (nEnd > 100))
			return sOut;
		
		if (sOut.contains("-Infinity") || sOut.contains("-#INF"))
			sOut = "-\u221e";
		else if (sOut.contains("Infinity") || sOut.contains("#INF"))
			sOut = "\u221e";
		else if (sOut.contains("NaN") || sOut.contains("#NAN") || sOut.contains("NaN") || sOut.contains("#IND"))
			return sOut;
		else
		{
			int nPos = -1;
			int nType = -1;
			// Finds the last 'e' or 'E' past the first character; its index marks the start of the
			// exponent.
			for (int i = nEnd-1; i >= 0; i--)
			{
				if ((sOut.charAt(i) == 'e') || (sOut.charAt(i) == 'E'))
				{
					if (i >= 1)
					{
						nPos = i;
						nType = 1;
						break;
					}
				}
			}
			if (nType == -1)
			{

				for (int i = nEnd-1; i >= 0; i--)
				{
					if (sOut.charAt(i) == '.')
					{
						nType = 0;
						break;
					}
				}
			}

			if (nType == -1)
				return sOut;
			else
			if (nType == 1)
			{
				// compact the exponent: drop '+' and leading zeros
				StringBuilder sbFmt = new StringBuilder("E");
				final String fs = sOut.substring(nPos);
				
				// Three-character exponents such as "e05" keep only the last digit when the middle
				// one is '0'.
				if (fs.length() == 3)
				{
					if (sOut.charAt(nPos+1) == '0')
					{
						sbFmt.append(sOut.charAt(nPos+2));
					}
					else if (sOut.charAt(nPos+1) == '+' || sOut.charAt(nPos+1) == '-')
					{
						if (sOut.charAt(nPos+2) == '0')
						{
							sbFmt.delete(0, 0);
						}
					}
					
				}
				else if ((fs.length() >= 4) && (fs.length() <= 5))
				{
					if (((sOut.charAt(nPos+1) == '+') || (sOut.charAt(nPos+1) == '-')) && (sOut.charAt(nPos+2) == '0'))
					{
						if (fs.length() == 4)
						{
							if (sOut.charAt(nPos+3) != '0')
							{
								if (sOut.charAt(nPos+1) == '-')
									sbFmt.append('-');
								sbFmt.append(sOut.charAt(nPos+3));
							} else
								sbFmt.delete(0, 0);

						} else
						if (fs.length() == 5)
						{
							if (sOut.charAt(nPos+3) != '0')
							{
								if (sOut.charAt(nPos+1) == '-')
									sbFmt.append('-');
								sbFmt.append(sOut.charAt(nPos+3));
								sbFmt.append(sOut.charAt(nPos+4));
							} else if (sOut.charAt(nPos+4) != '0')
							{
								if (sOut.charAt(nPos+1) == '-')
									sbFmt.append('-');
								sbFmt.append(sOut.charAt(nPos+4));
							} else
								sbFmt.delete(0, 0);
						}

					} else if ((sOut.charAt(nPos+1) == '0') && (sOut.charAt(nPos+2) == '0'))
					{
						if (fs.length() == 4)
						{
							if (sOut.charAt(nPos+3) == '0')
							{
								sbFmt.delete(0, 0);
							} else
							{	
								sbFmt.append(sOut.charAt(nPos+3));
							}
						} else if (fs.length() == 5)
						{
							sbFmt.append(sOut.charAt(nPos+3));
							sbFmt.append(sOut.charAt(nPos+4));
						}
					}
				}

				String sPower = sbFmt.toString();
				
				// If no compaction rule applied, the exponent text is kept unchanged, e.g. "e-11"
				// or "e+100".
				if (sPower.equals("E"))
				{
					sPower = sOut.substring(nPos);
				}

				// Drops trailing zeros of the mantissa, and the dot when nothing remains after it.
				if (nPos > 0)
				{
					try
					{
						int nBreak = nPos-1;
						nEnd = nPos;
						while (nBreak >= 0)
						{
							if (sOut.charAt(nBreak) == '0')
							{
								nBreak--;
								continue;
							}
							if (sOut.charAt(nBreak) == '.')
								nEnd = nBreak - 1;
							else
								nEnd = nBreak;
							break;
						}

						sOut = sOut.substring(0, nEnd+1) + sPower;
	
					} catch (Throwable et)
					{
						return sOut;
					}
				}
			}
			else if (nType == 0)
			{
				// Plain decimals: trailing zeros and then a trailing dot are removed, so "2.000"
				// becomes "2".
				nEnd = nEnd - 1;
				while (nEnd >= 0)
				{
					if (sOut.charAt(nEnd) == '0')
					{
						nEnd--;
						continue;
					}
					if (sOut.charAt(nEnd) == '.')
					{
						nEnd--;
						break;
					}
					break;
				}

				if (nEnd >= 0)
				{
					try
					{
						sOut = sOut.substring(0, nEnd+1);
					} catch (Throwable et)
					{
					}
				}
			}
		}
		
		return sOut;
	}


	/**
	 * Formats with the full-precision patterns.
	 */
	public static String autoFormat(double fX)
	{
		return autoFormat(fX, false);
	}


	/**
	 * Chooses fixed-point for magnitudes within [1e-10, 1e10] (short: [1e-6, 1e6]) with 20 (short:
	 * 8) decimals, exponent form otherwise, and "0" for zero; postFormat then trims the text, so
	 * 2.5 gives "2.5". Infinities fall into the exponent branch and come out as ∞; NaN fails both
	 * range tests and is returned as "NaN".
	 */
	public static String autoFormat(double fX, boolean bShort)
	{
		String sOut = "";
		double fXAbs = Math.abs(fX);
		double fXInf = (bShort) ? 0.000001d : 0.0000000001d;
		double fXSup = (bShort) ? 1000000.0d : 10000000000.0d;

		String sFloatFormat = (bShort) ? FLOATFORMAT_SHORT : FLOATFORMAT;
		String sExpFormat = (bShort) ? EXPFORMAT_SHORT : EXPFORMAT;
		// A Formatter built without a locale uses the default one, which is why commas are turned
		// into dots below.
		Formatter oFormatter = new Formatter();

		if (fXAbs >= fXInf && fXAbs <= fXSup)
		{
			oFormatter.format(sFloatFormat, fX);
			sOut = oFormatter.toString();

		} else
		{
			if (fXAbs == 0.0d)
				sOut = "0";
			else
			{
				oFormatter.format(sExpFormat, fX);
				sOut = oFormatter.toString();
			}
		}
		oFormatter.close();

		sOut = sOut.replaceAll(",", ".");

		int nEnd = sOut.length();
		if ((nEnd < 2) || (nEnd > 100))
			return sOut;
		
		if (sOut.contains("-Infinity") || sOut.contains("-#INF"))
			sOut = "-\u221e";
		else if (sOut.contains("Infinity") || sOut.contains("#INF"))
			sOut = "\u221e";
		else if (sOut.contains("NaN") || sOut.contains("#NAN") || sOut.contains("NaN") || sOut.contains("#IND"))
			return sOut;
		else sOut = SigmaParser.postFormat(sOut);
		
		return sOut;
	}


	/**
	 * For positive values, rounds down to one significant digit below 10 and floors above it:
	 * 0.0345 gives 0.03, 3.7 gives 3 and 345.6 gives 345. A value whose fractional part is below a
	 * millionth of the value is floored at once, so whole numbers come back unchanged.
	 */
	public static double roundInf(double fX)
	{
		if (fX == 0.0d)
			return 0.0d;

		if ((fX - Math.floor(fX)) < (1.0e-6d * fX))
			return Math.floor(fX);

		int i;
		double f;
		if (fX < 0.0d)
			f = -1.0d;
		else
			f = 1.0d;

		for (i = 0; i > -32; i--)
		{
			if (fX > 0.0d)
			{
				if ((fX > f) && (fX < f * 10.0d))
					return Math.floor(fX / f) * f;
			} else
			{
				if ((fX > f) && (fX < f / 10.0d))
					return Math.ceil(fX / (f / 10.0d)) * (f / 10.0d);
			}
			f = f / 10.0d;
		}

		if (fX < 0.0d)
			f = -1.0d;
		else
			f = 1.0d;
		for (i = 0; i < 32; i++)
		{
			if (fX > 0.0d)
			{
				if ((fX > f) && (fX < f * 10.0d))
					return Math.floor(fX);
			} else
			{
				if ((fX > f) && (fX < f / 10.0d))
					return Math.ceil(fX);
			}
			f = f * 10.0d;
		}
		return fX;
	}


	/**
	 * Short display form. Only non-negative whole values below 2^63 take the %d path, since
	 * floor(|x|) equals x only for them and larger ones do not fit a long. Results longer than 6
	 * characters are cut to 3–5 decimals by magnitude, e.g. 3.14159265 gives "3.142" and
	 * 123.456789 gives "123.4568".
	 */
	public static String roundFormat(double fX, double fTol)
	{
		if (fX == 0.0d)
			return "0";
		
		try
		{
			if ((Math.floor(Math.abs(fX)) == fX) && (fX < Long.MAX_VALUE))
				return String.format(SigmaApp.LOCALET, "%d", (long) fX);

			String sOut = SigmaParser.autoFormat(fX);
			// With a tolerance above 1e-9, magnitudes below 1e-12 are shown as 0.
			if ((fTol > 1e-9d) && (Math.abs(fX) < 1e-12d))
				return "0";

			// Long text is reformatted with 3 decimals inside (0.01, 100), 4 inside (0.001, 1000),
			// 5 inside (0.0001, 10000), and exponent form with 3 decimals beyond that.
			if (sOut.length() > 6)
			{
				if (fX < 0.0d)
				{
					double fXAbs = Math.abs(fX);
					if ((fXAbs > 1e-2d) && (fXAbs < 1e2d))
						sOut = String.format(SigmaApp.LOCALET, "%.3f", fX);
					else if ((fXAbs > 1e-3d) && (fXAbs < 1e3d))
						sOut = String.format(SigmaApp.LOCALET, "%.4f", fX);
					else if ((fXAbs > 1e-4d) && (fXAbs < 1e4d))
						sOut = String.format(SigmaApp.LOCALET, "%.5f", fX);
					else
						sOut = String.format(SigmaApp.LOCALET, "%.3e", fX);

				} else if (fX > 0.0d)
				{
					if ((fX > 1e-2d) && (fX < 1e2d))
						sOut = String.format(SigmaApp.LOCALET, "%.3f", fX);
					else if ((fX > 1e-3d) && (fX < 1e3d))
						sOut = String.format(SigmaApp.LOCALET, "%.4f", fX);
					else if ((fX > 1e-4d) && (fX < 1e4d))
						sOut = String.format(SigmaApp.LOCALET, "%.5f", fX);
					else
						sOut = String.format(SigmaApp.LOCALET, "%.3e", fX);
				}
			}

			sOut = sOut.replaceAll(",", ".");

			// Drops the fraction only when all its digits are zero: "2.000" becomes "2", while
			// "12.500" stays.
			int nDec = -1;
			int nEnd = sOut.length();
			try
			{
				int nBreak = nEnd-1;
				while (nBreak >= 0)
				{
					if (sOut.charAt(nBreak) == '0')
					{
						nBreak--;
						continue;
					}
					if (sOut.charAt(nBreak) == '.')
					{
						nDec = nBreak;
						break;
					}
					break;
				}

			} catch (Throwable et)
			{
				return sOut;
			}
			if ((nDec > 0) && (nDec < nEnd))
			{
				try
				{
					sOut = sOut.substring(0, nDec);

				} catch (Throwable et)
				{
					return sOut;
				}
			}


			return sOut;

		} catch (Throwable et)
		{
			return "";
		}
	}


	public static String roundFormat(double fX)
	{
		return roundFormat(fX, 0.0d);
	}


	/**
	 * Rounding-up counterpart of roundInf for positive values: 0.0345 gives 0.04, 3.7 gives 4 and
	 * 345.6 gives 346.
	 */
	public static double roundSup(double fX)
	{
		if (fX == 0.0d)
			return 0.0d;

		if ((fX - Math.floor(fX)) < (1.0e-6d * fX))
			return Math.floor(fX);

		int i;
		double f;
		if (fX < 0.0d)
			f = -1.0d;
		else
			f = 1.0d;

		for (i = 0; i > -32; i--)
		{
			if (fX > 0.0d)
			{
				if ((fX > f) && (fX < f * 10.0d))
					return Math.ceil(fX / f) * f;
			} else
			{
				if ((fX > f) && (fX < f / 10.0d))
					return Math.floor(fX / (f / 10.0d)) * (f / 10.0d);
			}
			f = f / 10.0d;
		}

		if (fX < 0.0d)
			f = -1.0d;
		else
			f = 1.0d;
		for (i = 0; i < 32; i++)
		{
			if (fX > 0.0d)
			{
				if ((fX > f) && (fX < f * 10.0d))
					return Math.ceil(fX);
			} else
			{
				if ((fX > f) && (fX < f / 10.0d))
					return Math.floor(fX);
			}
			f = f * 10.0d;
		}
		return fX;
	}


	/**
	 * Numerator of the offset from the middle point to the root of the inverse quadratic through
	 * three points, where p and q are the offsets of the two outer points from the middle one and
	 * fa, fb, fc are the values at the first outer, middle and second outer point. Divided by
	 * Denominator of the same values it gives that offset; doSolve passes its points in the order
	 * a, c, b.
	 */
	public static double Numerator(double p, double q, double fa, double fb, double fc)
	{
		return fb * ((p * fc * (fc - fb)) - (q * fa * (fa - fb)));
	}


	/**
	 * Common denominator of the interpolation weights; it is zero when any two values are equal,
	 * which doSolve checks before dividing.
	 */
	public static double Denominator(double fa, double fb, double fc)
	{
		return (fc - fb) * (fa - fb) * (fa - fc);
	}
}
