/*
 * Checks by reflection that every R$drawable field holds an id whose entry name equals the field
 * name and that loads a drawable.
 */
package com.chad.library

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DrawableIdsTest {

    @Test
    fun everyIdLoadsItsDrawable() {
        val resources = RuntimeEnvironment.getApplication().resources
        val fields = `R$drawable`::class.java.fields
        // This count must change whenever a drawable field is added or removed.
        assertEquals(14, fields.size)
        for (field in fields) {
            // The fields are static, so null serves as the receiver.
            val id = field.getInt(null)
            assertEquals(field.name, resources.getResourceEntryName(id))
            assertNotNull(field.name, resources.getDrawable(id, null))
        }
    }
}
