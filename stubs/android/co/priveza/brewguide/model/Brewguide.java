// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.brewguide.model;

import com.parse.ParseObject;

import java.nio.charset.StandardCharsets;

/**
 * The part of a brew row (Parse class "Brewguide") that the scale shows: the coffee's name and
 * the steps.
 */
public class Brewguide {
    private final String coffeeName;
    private final String brewStepsJson;

    public Brewguide(ParseObject brew) {
        coffeeName = brew.getString("coffeeName");
        brewStepsJson = brew.getString("brewStepsJson");
    }

    /**
     * The bytes sent to the scale: the name on the first line, then the steps.
     */
    public byte[] toBytes() {
        return (coffeeName + "\n" + brewStepsJson).getBytes(StandardCharsets.UTF_8);
    }
}
