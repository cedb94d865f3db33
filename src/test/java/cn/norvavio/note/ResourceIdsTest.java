/*
 * Checks that the numeric constants in ColorRes and DimenRes name, in the app's built resources,
 * the entries their names claim. A mismatch means a constant points at a different resource. The
 * plain Application keeps the app's own startup out of the test.
 */
package cn.norvavio.note;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.norvavio.note.base.ColorRes;
import cn.norvavio.note.base.DimenRes;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    @Test
    public void numericIdsInTheCodeNameTheirResources() {
        // getResourceEntryName throws NotFoundException when an id matches no resource.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("public_title_color", res.getResourceEntryName(ColorRes.public_title_color));
        assertEquals("abc_primary_text_material_light", res.getResourceEntryName(ColorRes.abc_primary_text_material_light));
        assertEquals("phone_public_dialog_width", res.getResourceEntryName(DimenRes.phone_public_dialog_width));
    }
}
