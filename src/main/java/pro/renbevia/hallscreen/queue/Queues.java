/*
 * Gives lazy, process-wide access to one string queue that holds a single item.
 */
package pro.renbevia.hallscreen.queue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Queues {
    private static volatile Queues instance;
    public final BlockingQueue<String> http_getOrders_queue;
    public Queues() {
        // With capacity 1, a put waits until the pending string is taken.
        http_getOrders_queue = new ArrayBlockingQueue<String>(1);
    }

    public static Queues getInstance(){
        // The lock is taken only while the field is null. The recheck inside it stops two threads
        // from each creating an instance.
        Queues localInstance = instance;
        if (localInstance == null){
            synchronized (Queues.class){
                localInstance = instance;
                if (localInstance == null){
                    instance = localInstance = new Queues();
                }
            }
        }
        return localInstance;
    }
}
