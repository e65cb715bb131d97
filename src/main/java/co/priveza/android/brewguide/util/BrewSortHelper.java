/*
 * Supplies a Comparator that orders brews by coffee name with String.compareTo. That comparison is
 * case-sensitive, so for ASCII names uppercase letters sort before lowercase ones.
 */
package co.priveza.android.brewguide.util;

import co.priveza.android.brewguide.model.Brew;

import java.util.Comparator;

public class BrewSortHelper {

    public static Comparator<Brew> CreateCoffeeNameComparator(){
        return new Comparator<Brew>() {
            public int compare(Brew o1, Brew o2) {
                return o1.getCoffeeName().compareTo(o2.getCoffeeName());
            }
        };
    }
}
