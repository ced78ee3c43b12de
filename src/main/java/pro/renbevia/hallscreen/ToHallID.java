/*
 * Gives each hall ID string a small integer from 1 to 100. The map and counter are static, so
 * every instance shares them.
 */
package pro.renbevia.hallscreen;

import java.util.HashMap;

public class ToHallID {
    private static HashMap<String, Integer> hallIDs = new HashMap<>();
    private static int index=0;

    //Assigns the next index (cycling from 1 to 100) to the hall ID and returns it
    public synchronized int add(String hallID){
        // The counter starts at 0 and wraps after 100: 0→1, 99→100, 100→1. After a wrap, an index
        // can be held by two hall IDs at once.
        if (index > 0 && index < 100) {
            index += 1;
        }else {
            index = 1;
        }
        hallIDs.put(hallID, index);
        return index;
    }

    public int remove(String hallID){
        // The hall ID must be present. For a missing key, get returns null, and unboxing it
        // throws.
        int index = hallIDs.get(hallID);
        hallIDs.remove(hallID);
        return index;
    }

    public boolean removeByValue(int index){
        return hallIDs.values().remove(index);
    }

    public boolean isExist(String hallID){
        return hallIDs.containsKey(hallID);
    }

    public boolean isExistByValue(int index){
        return hallIDs.containsValue(index);
    }

    public int getIndex(String hallID){
        return hallIDs.get(hallID);
    }

    public void clear(){
        hallIDs.clear();
    }

    public static HashMap<String, Integer> getHallIDs() {
        return hallIDs;
    }

}
