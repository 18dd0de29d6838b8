/** Prints the example repository's banner. */
public class Banner
{
    public static void main(String[] args)
    {
	System.out.println("example");
    }
}
