package app.parse;

public class ParseFailure extends RuntimeException {
public int code;
	
	public ParseFailure(String message, int code) {
		super(message);
		this.code = code;
	}
	
	/**
	* Return the error code for this <code>ParseFailure</code>.
	* 
	* @returns int code.
	*/
	public int getCode() {
		return this.code;
	}

}
