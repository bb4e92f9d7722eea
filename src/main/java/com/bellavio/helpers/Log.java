/*
 * Routes log messages through one swappable handler. Each print overload wraps text, category,
 * severity, flags and data into a Message stamped with Stopwatch.start(). print(Message) then
 * hands it to whatever Handler holds at that moment, which by default writes a tab-separated line
 * to standard output. Category objects are shortcuts that fill in their own category and a
 * severity. Handler is volatile and read once per message, so another thread may replace it at any
 * time.
 */
package com.bellavio.helpers;

import java.util.function.Consumer;

public final class Log {
  private Log() { }
  
  /**
   * IsImportant is false only for Spam; IsError is true only for Error and Fatal.
   */
  public enum Severity { Spam(false, false), Info(true, false), Warning(true, false), Error(true, true), Fatal(true, true);
    public final boolean IsImportant, IsError;
    private Severity(boolean isImportant, boolean isError) { IsImportant = isImportant; IsError = isError; }
  }
  
  /**
   * Reference point captured when the class loads; consoleLog prints each message's time relative
   * to it through Stopwatch.getSeconds.
   */
  public static final long SwStart = Stopwatch.start();
  
  public static class Category { 
    public final String Name;
    
    public Category(String name) {
      Name = name; 
    }
    
    public void print (String text, Severity severity) {
      Log.print(text, this, severity);
    }
    
    public void error(String text) { print(text, Severity.Error); }
    public void errorShort(Throwable ex) { error(Misc.printExceptionShort(ex)); }
    public void errorShort(String prefix, Throwable ex) { error(prefix+": "+Misc.printExceptionShort(ex)); }
    public void errorFull(Throwable ex) { error(Misc.printException(ex)); }
    public void errorFull(String prefix, Throwable ex) { error(prefix+": "+Misc.printException(ex)); }
    
    public void fatal(String text) { print(text, Severity.Fatal); }
    public void fatalFull(String prefix, Throwable ex) { print(prefix+": "+Misc.printException(ex), Severity.Fatal); }
    
    public void warning(String text) { print(text, Severity.Warning); }
    public void info(String text) { print(text, Severity.Info); }
    public void spam(String text) { print(text, Severity.Spam); }
  }
  
  public static final Category App = new Category("App");
  public static final Category General = new Category("General");
  public static final Category Client = new Category("Client");
  public static final Category Server = new Category("Server");
  public static final Category UI = new Category("UI");
  public static final Category Developer = new Category("Developer");
  
  public static class Message { 
    public final long SwTimestamp;
    public final String Text;
    public final Category Category;
    public final Severity Severity;
    public final int Flags; // bit-wise general flags
    public final Object[] Data;
    
    public Message (long swTimestamp, String text, Category category, Severity severity, int flags, Object[] data) {
      SwTimestamp = swTimestamp;
      Text = text;
      Category = category;
      Severity = severity;
      Flags = flags;
      Data = data;
    }
  }
  
  /**
   * Values for the Message Flags bit field; the plain three-argument print passes 0.
   */
  public static final int FLAG_SPAM = 0x01;
  public static final int FLAG_USELESSINFO = 0x02;
  
  public static volatile Consumer<Message> Handler; 
  static {
    Handler = buf -> consoleLog(buf);
  }
  public static void print (String text, Category category, Severity severity) {
    print(new Message(Stopwatch.start(), text, category, severity, 0, Misc.EMPTYOBJS));
  }
  public static void print (String text, Category category, Severity severity, int flags) {
    print(new Message(Stopwatch.start(), text, category, severity, flags, Misc.EMPTYOBJS));
  }
  public static void print (String text, Category category, Severity severity, int flags, Object... data) {
    print(new Message(Stopwatch.start(), text, category, severity, flags, data));
  }
  
  public static void print(Message message) {
    Misc.notNull(message);
    // Reading Handler once into a local means a concurrent change to null between the check and
    // the call cannot cause a NullPointerException.
    Consumer<Message> listener = Handler;
    if (listener != null)
      listener.accept(message);
  }
  public static void consoleLog(Message message) {
    System.out.println(Stopwatch.getSeconds(SwStart, message.SwTimestamp) +"\t"+ message.Severity +"\t"+ message.Category.Name +"\t"+ message.Text);
  }
  
  public static LogQueuer createAndSetQueuer(Consumer<Message> meanwileAndAfterSetHandler) {
    return new LogQueuer(meanwileAndAfterSetHandler);
  }
  
  public static final class LogQueuer extends Queuer<Message> { 
    private LogQueuer(Consumer<Message> actualHandler) {
      // The second argument lets Queuer assign Log.Handler directly.
      super(actualHandler, x -> Log.Handler = x);
    }
  }
}
