/*
 * Numeric helpers: factorial in exact and floating-point forms, integer modulus, the error
 * function and the sign function. Invalid arguments raise SigmaException code 400 with the
 * operator's name, and the message uses the application passed to the constructor.
 */
package cc.sidi.SigmaScript;

import java.math.BigInteger;

class SigmaFunc {
    private SigmaApp m_Application = null;
	
	SigmaFunc(SigmaApp Application){ 
		m_Application = Application;
	}
	
	/**
	 * Zero gives 1 and negatives raise code 400. Otherwise Num is multiplied down to 1, so 5 gives
	 * 5*4*3*2*1 = 120. Reassigning Num does not affect the caller, since BigInteger is immutable.
	 */
	public BigInteger Factorial(BigInteger Num) throws SigmaException {
		BigInteger F = Num;
		if(F.equals(BigInteger.ZERO)) {
			F = BigInteger.ONE;
		}else{
			if(F.compareTo(BigInteger.ONE) < 0)
				throw new SigmaException(m_Application,400,"Fact");
			F = BigInteger.ONE;
			while(!Num.equals(BigInteger.ZERO)){
		    	F = F.multiply(Num);
		    	Num = Num.subtract(BigInteger.ONE);
		    }
		}
		return F;
	}

	/**
	 * Non-integers raise code 400. This also covers NaN and values beyond int range, whose cast no
	 * longer matches, e.g. 1e10. Negatives give NaN and values above 200 give infinity. Otherwise
	 * the loop multiplies from i down to 2, so for 5, r goes 5, 20, 60, 120.
	 */
	public double Factorial(double d) throws SigmaException {
		int i = (int)d;
		if (d != i)
			 throw new SigmaException(m_Application,400,"Fact");
		if (d < 0)
			 return Math.sqrt(-1);
		if (d > 200) 
			 return Double.POSITIVE_INFINITY;
		double r = 1;
		if (i <= 1)
			 return r;
		r = i;
		while(--i > 1) 
			 r *= i; // prodotto dei fattori
		if (r == 0)
			 r = 1;
		return r;
	}	
	
	/**
	 * Both arguments must be whole numbers within int range. Java's % keeps the dividend's sign,
	 * so -7 and 3 give -1, and a zero divisor throws ArithmeticException.
	 */
	public double Modulus(double d1, double d2) throws SigmaException {
		int Num = (int) d1;
		int Mod = (int) d2;
		if((Num != d1) || (Mod != d2))
			throw new SigmaException(m_Application,400,"//");
		return Num % Mod;
	}
	
	/**
	 * Rational approximations over three ranges of |x|. Up to 0.46875 the result is erf(x)
	 * directly. Above that, the branches compute erfc(|x|), and the symmetry step at the end turns
	 * it into erf(x).
	 */
	public static double Erf(double x) throws SigmaException {
		 double[] A = {3.16112374387056560e00, 1.13864154151050156e02, 3.77485237685302021e02, 3.20937758913846947e03, 1.85777706184603153e-1 };
		 double[] B = {2.36012909523441209e01,2.44024637934444173e02, 1.28261652607737228e03, 2.84423683343917062e03};
		 double[] C = {5.64188496988670089e-1, 8.88314979438837594, 6.61191906371416295e01, 2.98635138197400131e02,8.81952221241769090e02, 1.71204761263407058e03, 2.05107837782607147e03,1.23033935479799725e03, 2.15311535474403846e-8};
		 double[] D = {1.57449261107098347e01, 1.17693950891312499e02, 5.37181101862009858e02, 1.62138957456669019e03, 3.29079923573345963e03, 4.36261909014324716e03, 3.43936767414372164e03, 1.23033935480374942e03};
		 double[] P = {3.05326634961232344e-1, 3.60344899949804439e-1, 1.25781726111229246e-1, 1.60837851487422766e-2, 6.58749161529837803e-4,1.63153871373020978e-2};
		 double[] Q = {2.56852019228982242e00, 1.87295284992346047e00, 5.27905102951428412e-1, 6.05183413124413191e-2, 2.33520497626869185e-3};

         // Bar la soglia per l'espansione.
         double Bar = 0.46875;
         double res = 0;

         // Ottiene la magnitudine di x.
         double y = Math.abs(x);
         double ysq = y*y;
         double z  = 0;
         double xnum =0;
         double xden = 0;

         // Valuta il corretta approssimazione della frazione continua in base
         // la magnitudine di y.
         if(y <= Bar){
             // For |x| up to Bar the ratio is multiplied by x, so the result is odd in x:
             // Erf(-0.2) equals -Erf(0.2).
             xnum = A[4]*ysq;
             xden = ysq;
             for(int i = 0; i < 3;i++) {
            	 xnum = (xnum + A[i])*ysq;
         		 xden = (xden + B[i])*ysq;
             }
             res = x * (xnum + A[3]) / (xden + B[3]);
             return res;
         }else if(y >=Bar && y <= 4.0 ){
             xnum = C[8]*y;
             xden = y;
             for(int i = 0; i < 7; i++){
                 xnum = (xnum + C[i])*y;
                 xden = (xden + D[i])*y;
             }
             res = (xnum + C[7])/(xden + D[7]);
             // Rounds y up to a multiple of 1/16, e.g. y = 1.3 gives ceil(20.8)/16 = 1.3125. z*z +
             // del then equals y*y mathematically, so exp(-(z*z) - del) is exp(-y*y) computed in
             // two parts.
             ysq = Math.ceil(y*16.0)/16.0;
             z = ysq;
             double del = (y-ysq)*(y+ysq);
             res = Math.exp(-(z*z) - del)*res;
         }else if(y > 4.0){
             xnum = P[5]*(1/(y*y));
             xden = 1/(y*y);
             for(int i = 0; i < 4; i++){
                 xnum = ( xnum + P[i])*(1/(y*y));
                 xden = ( xden + Q[i])*(1/(y*y));
             }
             // 1/sqrt(pi)
             res = 0.5641895835477563 - (1/(y*y))*(xnum+P[4])/(xden+Q[4]);
             res = res / y;
             ysq = Math.ceil(y*16.0)/16.0;
             z = ysq;
             double del = (y-ysq)*(y+ysq);
             res = Math.exp(-(z*z) - del)*res;
         }
         // Utilizza le proprietà di simmetria per valori negativi di x.
         if(x > Bar)
             res = 0.5 - res + 0.5;
         else if(x < -Bar)
            res = res + -0.5 - 0.5;
         // Beyond ±Bar, res was erfc(|x|), which becomes 1 - res for positive x and res - 1 for
         // negative x. A NaN x matches no branch and returns 0.
         return res;
     }
	
	/**
	 * Returns 1, -1 or 0; both zeros and NaN give 0.
	 */
	public static double Sign(double d){
		return (d > 0)? 1 : (d < 0)? -1 : 0;
	}
}
