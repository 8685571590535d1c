package play.me.hihello.app.helpers

import org.junit.Assert.assertEquals
import org.junit.Test
import play.me.hihello.app.R
import play.me.hihello.app.helpers.core.ColorMapper

class ColorMapperTest {

    @Test
    fun cardColourIndexesMapInPaletteOrderAndUnknownOnesFallBackToTomato() {
        assertEquals(R.color.tomato, ColorMapper.colorRes(0))
        assertEquals(R.color.thyme, ColorMapper.colorRes(3))
        assertEquals(R.color.gravel, ColorMapper.colorRes(9))
        assertEquals(R.color.jeans_accent, ColorMapper.activeWidgetColor(6))
        assertEquals(R.color.tomato, ColorMapper.colorRes(10))
        assertEquals(R.color.tomato_accent, ColorMapper.activeWidgetColor(-1))
    }

    @Test
    fun labelsMapByWireValueAndEmptyOrUnknownReadAsNoLabel() {
        assertEquals(R.string.label_mobile, ColorMapper.phoneLabelRes("cell"))
        assertEquals(R.string.label_work_fax, ColorMapper.phoneLabelRes("work,fax"))
        assertEquals(R.string.label_mailing, ColorMapper.addressLabelRes("mailing"))
        assertEquals(R.string.field_type_no_label, ColorMapper.emailLabelRes(""))
        assertEquals(R.string.field_type_no_label, ColorMapper.phoneLabelRes("pager"))
        assertEquals(R.drawable.ic_url_github, ColorMapper.urlIconRes("github"))
        assertEquals(R.drawable.ic_url_website, ColorMapper.urlIconRes("myspace"))
    }
}
