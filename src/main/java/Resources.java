/*
 * Gives random ints from 0 to n - 1, all from one shared generator.
 */
import java.util.Random;

public class Resources
{
    static Random random = new Random();

    public static int randomInt(int n)
    {
        return random.nextInt(n);
    }
}
