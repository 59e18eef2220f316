/*
 * Hands out random picks that don't repeat until every option has been used. The picks are either
 * drawable ids from a fixed list of 15 or indices below a bound the caller gives. The used sets
 * are static, so every caller in the process shares one no-repeat cycle.
 */
package net.obtalor.quotes;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

final class ImagePicker {

    private static final Integer[] imageids = {
            R.drawable.img01,
            R.drawable.img02,
            R.drawable.img03,
            R.drawable.img04,
            R.drawable.img05,
            R.drawable.img06,
            R.drawable.img07,
            R.drawable.img08,
            R.drawable.img09,
            R.drawable.img10,
            R.drawable.img11,
            R.drawable.img12,
            R.drawable.img13,
            R.drawable.img14,
            R.drawable.img15
    };

    private static final int imageCount = imageids.length;
    private static Set<Integer> usedImages = new HashSet<>();
    private static Set<Integer> usedIndices = new HashSet<>();

    /**
     * Returns a value in [0, max) not yet returned in the current cycle, clearing the set first
     * once max values have been used. Example with max 3: 2, 0, 1, then a fresh cycle. max must be
     * positive, because Random.nextInt rejects 0 or less.
     */
    public static int nextUniqueIndex(int max) {
        resetIndices(max);
        int index;
        do {
            index = randomIndex(max);
        } while (usedIndices.contains(index));
        usedIndices.add(index);
        return index;
    }

    public static int nextUniqueImage() {
        resetImages();
        int index;
        do {
            index = randomIndex(imageCount);
        } while (usedImages.contains(index));
        usedImages.add(index);
        return imageids[index];
    }

    /**
     * Seeds a fresh Random on each call, then sleeps the calling thread for 0 to 89 ms.
     */
    private static int randomIndex(int count) {
        UUID uuid = UUID.randomUUID();
        Random rand = new Random(uuid.hashCode());
        int out = rand.nextInt(count);
        try {
            // pause for a short random time
            Thread.sleep(new Random(UUID.randomUUID().hashCode()).nextInt(90));
        }catch (InterruptedException ex) {
            //do nothing
        }
        return out;
    }

    private static void resetImages(){
        if(usedImages.size() >= imageCount){
            usedImages = new HashSet<Integer>();
        }
    }

    private static void resetIndices(int max){
        if(usedIndices.size() >= max){
            usedIndices = new HashSet<Integer>();
        }
    }
}
