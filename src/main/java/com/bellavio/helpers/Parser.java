package com.bellavio.helpers;

/**
 * Base for hand-written character parsers over a trimmed input, with one character of lookahead at
 * pos.
 */
public abstract class Parser
{
    protected final String input;
    protected char lookaheadChar;
    /**
     * Starts before the first character so the constructor's nextChar() lands on index 0.
     */
    protected int pos = -1;
    protected boolean endReached;
    
    public Parser(String input) throws FormatException
    {
        Misc.notNull(input);
        this.input = input.trim();
        // Loads the first character; an empty input sets endReached straight away.
        nextChar();
    }

    /**
     * Jumps to index to by stepping back one and advancing, so the end check in nextChar applies;
     * to must be below the input length for charAt to succeed.
     */
    protected boolean setPos(int to) throws FormatException
    {
        pos = to - 1;
        lookaheadChar = input.charAt(pos);
        return nextChar();
    }

    protected boolean nextChar() throws FormatException
    {
        // Advancing again after the end was already reached is an error, not a silent no-op.
        if(input.length() == pos)
            throw new FormatException("Unexpected end of string");
        
        if(input.length() == ++pos)
        {
            endReached = true;
            return false;
        }
        
        this.lookaheadChar = input.charAt(pos);
        return true;
    }

    protected boolean askToken(char token) throws FormatException
    {
        skipWhitespace();
        if(lookaheadChar == token)
            return true;
        return false;
    }

    protected boolean tryToken(char token) throws FormatException
    {
        if(!askToken(token))
            return false;
        nextChar();
        return true;
    }

    protected boolean tryTokens(String tokens) throws FormatException
    {
        skipWhitespace();
        if(!input.startsWith(tokens, pos))
            return false;
        setPos(pos + tokens.length());
        return true;
    }

    protected void reqToken(char token) throws FormatException
    {
        skipWhitespace();
        reqNextChar(token);
    }

    protected void reqNextChar(char token) throws FormatException
    {
        reqNotEnd();
        if(lookaheadChar != token)
            throw new FormatException("Expected token '" + token + "', got '" + lookaheadChar + "'");
        nextChar();
    }

    /**
     * Returns true if a non-whitespace character is waiting, false if the input ran out.
     */
    protected boolean skipWhitespace() throws FormatException
    {
        if(endReached)
            return false;
        do
        {
            if(!Character.isWhitespace(lookaheadChar))
                return true;
        }
        while(nextChar());
        return false;
    }

    protected void reqNotEnd() throws FormatException
    {
        if(endReached)
            throw new FormatException("End reached early");
    }
    
    /**
     * Trailing whitespace is allowed; any other leftover character fails.
     */
    protected void reqEnd() throws FormatException
    {
        if(skipWhitespace())
            throw new FormatException("End not reached");
    }
}
