/*
 * Checks that each int constant in R's nested classes, other than styleable, resolves in the
 * packaged resources to the same type and name, so an id pointing at another resource fails.
 * Constants with nothing packaged are skipped, but at least 160 must match.
 */
package com.sellevo.Proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What aapt packaged carries exactly the ids of the committed R.java. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void packagedResourcesMatchRJava() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int matched = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                // styleable holds positions within attribute arrays, which are not resource ids.
                if (f.getType() != int.class || type.getSimpleName().equals("styleable"))
                    continue;
                String name;
                try {
                    name = res.getResourceName(f.getInt(null));
                } catch (Resources.NotFoundException e) {
                    continue; // a resource no job uses is not packaged
                }
                assertEquals("com.sellevo.Proximity:" + type.getSimpleName() + "/" + f.getName(), name);
                matched++;
            }
        }
        // The lower bound keeps the test from passing when nearly every lookup is skipped.
        assertTrue("only " + matched + " resources packaged", matched >= 160);
    }
}
