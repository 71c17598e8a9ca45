import java.io.DataInputStream;

/**
 * The string table, read once from a resource: a short count, then each string as UTF. Arguments
 * replace the numbered placeholders {0}, {1}, ... of a string.
 */
public class Strings
{
  private static String[] table;

  public static void load(String resource) throws Exception
  {
    DataInputStream stream=new DataInputStream(Strings.class.getResourceAsStream(resource));
    // The count is a signed short and comes before any string.
    table=new String[stream.readShort()];
    for (int i=0; i<table.length; i++) table[i]=stream.readUTF();
    stream.close();
  }

  public static String get(int id)
  {
    return table[id];
  }

  public static String get(int id, String[] args)
  {
    String text=table[id];
    for (int i=0; i<args.length; i++)
    {
      String placeholder="{"+i+"}";
      // Only the first {i} of each index is replaced; a second {i}, or a placeholder past
      // args.length, stays as written.
      int at=text.indexOf(placeholder);
      if (at!=-1) text=text.substring(0,at)+args[i]+text.substring(at+placeholder.length());
    }
    return text;
  }
}
