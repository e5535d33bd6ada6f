/*
 * Carries a parser error as a numeric code plus a message looked up from the application's string
 * resources for that code. The message is built once in the constructor and read back with get().
 * Several codes share one text, and unlisted codes fall back to the unknown-error text.
 */
package cc.sidi.SigmaScript;

class SigmaException extends Exception {
	private static final long serialVersionUID = 1L;
	private String m_strMessage = "";
	private int m_iErrcode = 0;
	private SigmaApp m_Application = null;
	
	/**
	 * m_Application must be assigned before getMessage runs, because the lookup reads it. No text
	 * is passed to Exception, so Throwable.getMessage() stays null; only get() returns the
	 * message.
	 */
	SigmaException(SigmaApp Application, int Code){
		m_Application = Application;
		m_iErrcode = Code;
		m_strMessage = getMessage(Code);
	}

	/**
	 * Formats the resource text with Funcname, e.g. code 400 with "Fact" from SigmaFunc. For codes
	 * 500 and 900 the text is just "%s", so Funcname becomes the whole message.
	 */
	SigmaException(SigmaApp Application, int Code, String Funcname){
		m_Application = Application;
		m_iErrcode = Code;
		m_strMessage = String.format(getMessage(Code),Funcname);
	}
	
	final String get(){
		return m_strMessage;
	}

	int getErrcode(){
		return m_iErrcode;
	}

	private String getMessage(int Code){
		String Message = "";
		switch(Code){
		
		case 0:
			{
				Message = m_Application.getString(R.string.strUnknownError);
			}
			break;
			
		case 1:
		case 2:
		case 5:
		case 6:
		case 7:
			{
				Message = m_Application.getString(R.string.strInvalidExpression);
			}
			break;

		case 101:
			{
				Message = m_Application.getString(R.string.strInvalidOperator);
			}
			break;

		case 102:
			{
				Message = m_Application.getString(R.string.strInvalidFunction);
			}
			break;

		case 103:
			{
				Message = m_Application.getString(R.string.strInvalidVariable);
			}
			break;
			
		case 104:
			{
				Message = m_Application.getString(R.string.strInvalidOperatorX);
			}
			break;			
			
		case 105:
			{
				Message = m_Application.getString(R.string.strInvalidConstant);
			}
			break;			

		case 300:
			{
				Message = m_Application.getString(R.string.strInvalidVariableName);
			}
			break;

		case 301:
			{
				Message = m_Application.getString(R.string.strInvalidVariableReserved);
			}
			break;			
			
		case 309:
			{
				Message = m_Application.getString(R.string.strInvalidVariableReservedSolver);
			}
			break;			
			
		case 3:
			{
				Message = m_Application.getString(R.string.strMissingParenthesis);
			}
			break;			

		case 200:
			{
				Message = m_Application.getString(R.string.strMaxChars);
			}
			break;

		case 210:
			{
				Message = m_Application.getString(R.string.strValueOverflow);
			}
			break;

		case 400:
			{
				Message = m_Application.getString(R.string.strInvalidFunctionArg);
			}
			break;
			
		case 500:
		case 900:
			{
				Message = "%s";
			}
			break;			
						
		// Code 4 yields an empty message.
		case 4:
			{
			}
			break;			

		default:
			{
				Message = m_Application.getString(R.string.strUnknownError);
			}
		}
		return Message;
	}
}
