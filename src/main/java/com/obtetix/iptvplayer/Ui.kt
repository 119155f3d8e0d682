/*
 * Holds the active color palette as parsed ARGB ints and builds Android drawables from it. Each of
 * the four AppTheme constants stores its colors as hex strings. init reads a saved constant name
 * from SharedPreferences, and setTheme saves a new one; both pass the chosen theme to
 * applyThemeValues, which parses the strings into the mutable fields. The drawable helpers read
 * those fields when they are called, so a drawable built before a theme change keeps the old
 * colors, and anything built before init gets the NAVY_TEAL defaults.
 */
package com.obtetix.iptvplayer

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable

// ═══════════════════════════════════════════════════════════════
// 🎨 نظام الثيمات - 4 ثيمات جاهزة (اللون الأزرق هو الافتراضي)
// ═══════════════════════════════════════════════════════════════

object Ui {

    // 🌈 الثيمات المتاحة - اللون الأزرق هو الأول والافتراضي
    enum class AppTheme(
        val label: String,
        val bg: String,
        val bgTop: String,      // ← اللون الأعلى للجرادينت
        val bgBottom: String,   // ← اللون الأسفل للجرادينت
        val sidebar: String,
        val card: String,
        val cardAlt: String,
        val accent: String,
        val accentText: String,
        val muted: String
    ) {
        // 1. ⭐ اللون الأزرق - الافتراضي (أول واحد)
        NAVY_TEAL(
            label = "Navy Teal (الافتراضي)",
            bg = "#0B1220",         // كحلي داكن
            bgTop = "#101C38",      // ← أزرق أفتح في الأعلى
            bgBottom = "#05080F",   // ← أزرق عميق في الأسفل
            sidebar = "#0E1830",    // أزرق داكن للشريط الجانبي
            card = "#16213A",       // أزرق كحلي للكارتات
            cardAlt = "#1C2A4A",    // درجة أزرق أفتح شوية للبوردر
            accent = "#00C2A8",     // تيل/أخضر فسفوري (Cyan Green) - لون التمييز
            accentText = "#04241E", // لون نص داكن جداً فوق زر الأكسنت
            muted = "#9FB3C8"       // لون للنص الخافت والأفتح قليلاً
        ),

        // 2. AMOLED أسود فاحم (AMOLED Pure Black)
        AMOLED_BLACK(
            label = "AMOLED Black (أسود فاحم)",
            bg = "#000000",         // أسود نقي 100%
            bgTop = "#0A0A0A",      // ← أسود أفتح في الأعلى
            bgBottom = "#000000",   // ← أسود نقي في الأسفل
            sidebar = "#080808",    // أسود داكن جداً
            card = "#141414",       // رمادي داكن للكروت
            cardAlt = "#1F1F1F",    // رمادي أفتح شوية للبوردر
            accent = "#00E5FF",     // تيل فسفوري (Electric Cyan)
            accentText = "#00252A", // أزرق داكن جداً لنص زر الأكسنت
            muted = "#9E9E9E"       // رمادي فاتح
        ),

        // 3. Royal Gold (ذهبي ملكي)
        ROYAL_GOLD(
            label = "Royal Gold (ذهبي ملكي)",
            bg = "#121110",         // أسود دافئ
            bgTop = "#1E1B18",      // ← بني داكن في الأعلى
            bgBottom = "#080707",   // ← أسود عميق في الأسفل
            sidebar = "#171513",    // أسود دافئ للشريط الجانبي
            card = "#24211D",       // لون رمادي دافئ للكروت
            cardAlt = "#302C26",    // درجة أفتح للبوردر
            accent = "#F5B041",     // ذهبي/عنبري ملكي (Royal Amber)
            accentText = "#241602", // براوني غامق فوق الذهبي
            muted = "#B5ACA3"       // رمادي مائل للاصفرار
        ),

        // 4. Crimson Dark (أحمر سينمائي عميق)
        CRIMSON_DARK(
            label = "Crimson Dark (أحمر سينمائي)",
            bg = "#120B0D",         // أسود محمر (Blood black)
            bgTop = "#211116",      // ← أحمر داكن في الأعلى
            bgBottom = "#080405",   // ← أحمر عميق في الأسفل
            sidebar = "#170D10",    // لون النبيذي الأحمر الداكن
            card = "#26151A",       // أحمر نبيذي داكن للكروت
            cardAlt = "#361D24",    // درجة أفتح للبوردر
            accent = "#FF3B5C",     // أحمر ساطع ومشع (Scarlet Red)
            accentText = "#FFFFFF", // نص أبيض فوق الأحمر
            muted = "#B89FA5"       // رمادي مائل للوردي
        )
    }

    // ═══════════════════════════════════════════════════════════════
    // الألوان الحالية - أول قيمة هي الأزرق الافتراضي
    // ═══════════════════════════════════════════════════════════════
    /** الثيم الحالي */
    var currentTheme: AppTheme = AppTheme.NAVY_TEAL
        /**
         * The private setter means the theme changes only through init or setTheme, which keeps
         * currentTheme and the color fields in step.
         */
        private set

    // قيم افتراضية قبل استدعاء init
    var bg         = Color.parseColor(AppTheme.NAVY_TEAL.bg)
        /**
         * Each field starts with the parsed NAVY_TEAL value, so reads before init match the
         * fallback that init itself uses.
         */
        private set
    var sidebar    = Color.parseColor(AppTheme.NAVY_TEAL.sidebar)
        private set
    var card       = Color.parseColor(AppTheme.NAVY_TEAL.card)
        private set
    var cardAlt    = Color.parseColor(AppTheme.NAVY_TEAL.cardAlt)
        private set
    var accent     = Color.parseColor(AppTheme.NAVY_TEAL.accent)
        private set
    var accentText = Color.parseColor(AppTheme.NAVY_TEAL.accentText)
        private set
    var muted      = Color.parseColor(AppTheme.NAVY_TEAL.muted)
        private set

    // لون الذهبي الثابت للأفلام (يبقى ذهبي في كل الثيمات)
    val gold       = Color.parseColor("#FFC107")

    /** تحميل الثيم المحفوظ عند بدء التطبيق */
    fun init(ctx: Context) {
        // The file name and key used here must match the ones setTheme writes, or a saved theme is
        // never read back.
        val prefs = ctx.getSharedPreferences("splayer_ui_prefs", Context.MODE_PRIVATE)
        // getString returns the default when the key is missing, and the elvis operator also
        // covers a stored null, so themeName is never null.
        val themeName = prefs.getString("theme_name", AppTheme.NAVY_TEAL.name) ?: AppTheme.NAVY_TEAL.name
        val theme = try {
            // valueOf throws for any string that is not exactly the name of a constant, for
            // example a value saved under a constant that no longer exists.
            AppTheme.valueOf(themeName)
        } catch (e: Exception) {
            // Any failed lookup falls back to the default palette, so startup never fails on a bad
            // saved value.
            AppTheme.NAVY_TEAL
        }
        applyThemeValues(theme)
    }

    /** تطبيق ثيم جديد وحفظه في ذاكرة الجهاز */
    fun setTheme(ctx: Context, theme: AppTheme) {
        // apply() writes to disk in the background, but the in-memory colors are updated on the
        // next line straight away.
        ctx.getSharedPreferences("splayer_ui_prefs", Context.MODE_PRIVATE)
            .edit().putString("theme_name", theme.name).apply()
        applyThemeValues(theme)
    }

    /**
     * bgTop and bgBottom are not cached here; bgGradient parses them from currentTheme on every
     * call.
     */
    private fun applyThemeValues(theme: AppTheme) {
        currentTheme = theme
        // Color.parseColor throws on a malformed string, and every enum value has the #RRGGBB form
        // it accepts.
        bg         = Color.parseColor(theme.bg)
        sidebar    = Color.parseColor(theme.sidebar)
        card       = Color.parseColor(theme.card)
        cardAlt    = Color.parseColor(theme.cardAlt)
        accent     = Color.parseColor(theme.accent)
        accentText = Color.parseColor(theme.accentText)
        muted      = Color.parseColor(theme.muted)
    }

    // ── Helpers ──
    fun dp(ctx: Context, v: Int): Int =
        (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * The radius goes through dp, which truncates: 14dp at density 1.5 gives 21px, and at density
     * 1.33 it gives 18.62, which becomes 18px.
     */
    fun rounded(ctx: Context, color: Int, radiusDp: Int = 14): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(ctx, radiusDp).toFloat()
        }

    /**
     * The two colors blend diagonally, from the top-left corner to the bottom-right.
     */
    fun gradient(ctx: Context, start: Int, end: Int, radiusDp: Int = 18): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(start, end)).apply {
            cornerRadius = dp(ctx, radiusDp).toFloat()
        }

    // خلفية مدورة + حد ملوّن بعرض 2dp عند الفوكس
    fun focusBg(
        ctx: Context,
        normal: Int,
        radiusDp: Int = 14,
        focusStroke: Int = accent
    ): StateListDrawable =
        StateListDrawable().apply {
            // StateListDrawable uses the first state set that matches, in the order the sets were
            // added. The empty set matches every state, so it has to come after the focused entry,
            // or the focus stroke would never show. The default focusStroke is read when focusBg
            // is called, so it follows the current theme's accent.
            addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                setColor(normal)
                cornerRadius = dp(ctx, radiusDp).toFloat()
                setStroke(dp(ctx, 2), focusStroke)
            })
            // The unfocused shape uses the same fill and radius, so gaining focus only adds the
            // 2dp border.
            addState(intArrayOf(), rounded(ctx, normal, radiusDp))
        }

    // خلفية التطبيق بإستخدام الألوان العلوية والسفلية الخاصة بكل ثيم
    fun bgGradient(): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.parseColor(currentTheme.bgTop), bg, Color.parseColor(currentTheme.bgBottom))
        )

    // ── دوال الشكل والأزرار ──
    private fun getOutlineBgShape(ctx: Context, radiusDp: Int, colorValue: Int, strokeColor: Int, strokeWidthDp: Int): GradientDrawable {
        // Each call builds a new shape with a fill, a radius and a border, so the returned
        // drawables share no mutable state.
        return GradientDrawable().apply {
            setColor(colorValue)
            cornerRadius = dp(ctx, radiusDp).toFloat()
            setStroke(dp(ctx, strokeWidthDp), strokeColor)
        }
    }

    /**
     * Focused, the shape fills with card and has a 2dp accent border; unfocused, it has a 1dp
     * cardAlt border.
     */
    fun outlineBg(ctx: Context, radiusDp: Int = 14): StateListDrawable =
        StateListDrawable().apply {
            // في الحالة العادية الخلفية شفافة مع حد رفيع
            addState(intArrayOf(android.R.attr.state_focused), getOutlineBgShape(ctx, radiusDp, card, accent, 2))
            addState(intArrayOf(), getOutlineBgShape(ctx, radiusDp, Color.TRANSPARENT, cardAlt, 1))
        }

    fun focusGradient(ctx: Context, start: Int, end: Int, radiusDp: Int = 18): StateListDrawable =
        StateListDrawable().apply {
            // Each gradient() call makes a new drawable, so the 3dp stroke added here does not
            // appear on the unfocused copy below.
            addState(intArrayOf(android.R.attr.state_focused), gradient(ctx, start, end, radiusDp).apply {
                setStroke(dp(ctx, 3), accent)
            })
            // The unfocused gradient has no stroke, so focus shows only as the added accent
            // border.
            addState(intArrayOf(), gradient(ctx, start, end, radiusDp))
        }
}
