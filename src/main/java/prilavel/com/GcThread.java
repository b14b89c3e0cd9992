/*
 * Calls Runtime.gc() every four seconds in an endless loop; an interrupt ends the loop and prints
 * its stack trace.
 */
package prilavel.com;

final class GcThread extends Thread
{

    GcThread()
    {

    }

    public final void run()
    {
        try
        {
            do
            {
                Runtime.getRuntime().gc();
                sleep(4000L);

            } while(true);
        } catch(InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
