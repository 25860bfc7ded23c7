/*
 * Shows a user's avatar clipped to a circle. It falls back to a logo on a colored background when
 * there is no user, the user is anonymous, the URL is null or the download fails. The children,
 * inflated from view_profile, are drawn into an offscreen bitmap that onLayout rebuilds when the
 * bounds change. dispatchDraw paints that bitmap as a circle through a shader and adds a border
 * only while hasProfileImage is set. Every Glide call casts context to Activity, so the view needs
 * an Activity context.
 */
package com.cyriro.view

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.cyriro.R
import com.cyriro.exam.UserAccount
import com.cyriro.extensions.isAnonymous
import timber.log.Timber

/**
 * Circular view showing a user's profile image.
 */
class ProfileView : FrameLayout {
    /**
     * The [ImageView] holding the profile's image.
     */
    val profileImageView: ImageView by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.profileImageView) }

    /**
     * The [TextView] shown over the profile image.
     */
    val textView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.textView) }

    /**
     * The [View] showing a background color behind the default image.
     */
    val viewColor: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.color) }

    private val borderPaint = Paint()
    private val maskPaint = Paint()
    /**
     * This is the border stroke width in pixels. dispatchDraw subtracts half of it from the radius
     * so the stroke stays inside the view.
     */
    internal var borderWidth: Int = 0
    /**
     * The mask canvas, bitmap and shader are created together in onLayout and stay null until the
     * first changed layout.
     */
    private var maskCanvas: Canvas? = null
    private var maskBitmap: Bitmap? = null
    private var maskShader: BitmapShader? = null
    /**
     * Controls whether the border is drawn. setUser sets it for a non-anonymous user, and
     * showDefaultImage and setImageUrl clear it.
     */
    private var hasProfileImage: Boolean = false

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.view_profile, this)
        setWillNotDraw(false)
        // The view draws on a software layer, so the CLEAR on the mask canvas and the BitmapShader
        // circle are rendered without hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        profileImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        profileImageView.setImageResource(R.drawable.logo_white)
        borderWidth = resources.getDimensionPixelSize(R.dimen.avatar_border_width)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.isAntiAlias = true
        borderPaint.color = ContextCompat.getColor(context, R.color.primary)
        borderPaint.strokeWidth = borderWidth.toFloat()
        maskPaint.isAntiAlias = true
    }

    private fun showDefaultImage() {
        hasProfileImage = false
        viewColor.visibility = View.VISIBLE
        profileImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        profileImageView.setImageResource(R.drawable.logo_white)
    }

    private fun loadImage(url: String?) {
        if (url == null) {
            Timber.d("No url for image. Setting default image")
            Glide.with(context as Activity).clear(profileImageView)
            showDefaultImage()
            return
        }

        Timber.d("loading image with url " + url)
        // The pale grey placeholder shows while the request runs. The colored background stays
        // visible until onResourceReady hides it.
        val requestOptions = RequestOptions().placeholder(ColorDrawable(ContextCompat.getColor(context, R.color.pale_grey)))
        Glide.with(context as Activity)
            .asBitmap()
            .apply(requestOptions)
            .load(url)
            .listener(object : RequestListener<Bitmap> {
                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    viewColor.visibility = View.GONE
                    profileImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    profileImageView.setImageBitmap(resource)
                    Timber.d("Image loaded")
                    // Returning false lets Glide also deliver the bitmap to the into() target,
                    // which sets the same bitmap again.
                    return false
                }

                override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                    showDefaultImage()
                    Timber.e(e, "Failed to download image")
                    // Returning true keeps the target from showing its own failure drawable over
                    // the logo that showDefaultImage just set.
                    return true
                }
            }).into(profileImageView)
    }

    /**
     * Sets the [UserAccount] of the user whose profile is to be shown.
     *
     * @param user The user to be shown
     */
    fun setUser(user: UserAccount?) {
        if (user == null || user.isAnonymous()) {
            hasProfileImage = false
            // An earlier user's image still loading would otherwise replace the default one.
            Glide.with(context as Activity).clear(profileImageView)
            showDefaultImage()
        } else {
            // This is set before loading so the border is drawn. loadImage clears it through
            // showDefaultImage when avatarUrl is null or the download fails.
            hasProfileImage = true
            loadImage(user.avatarUrl)
        }
    }

    /**
     * Set the [ProfileView] image to [url].
     */
    fun setImageUrl(url: String?) {
        textView.visibility = View.GONE
        // An image set by URL never gets the border, even when it loads.
        hasProfileImage = false
        loadImage(url)
    }

    /**
     * Controls whether the [ProfileView] displays its [textView] over the
     * profile view.
     *
     * @param visible Whether the [textView] is visible or gone
     * @param user The [UserAccount] to be shown
     */
    fun setTextVisibleWithUser(visible: Boolean, user: UserAccount?) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        textView.visibility = visibility
        setUser(user)
    }

    // Children are drawn into the mask bitmap, which is then painted as a circle.
    override fun dispatchDraw(canvas: Canvas) {
        // The mask bitmap is reused across frames, so the previous frame's pixels are wiped before
        // the children draw into it.
        maskCanvas?.drawColor(0, PorterDuff.Mode.CLEAR)
        super.dispatchDraw(maskCanvas)
        // With width 100 and borderWidth 4, the radius is 48. The 4 px stroke centred on it spans
        // 46 to 50 and ends at the edge.
        val strokeRadius = (width / 2).toFloat() - (borderWidth / 2)
        // The circle is filled from the mask bitmap through maskShader, and this is what clips the
        // children to a circle.
        canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(), strokeRadius, maskPaint)

        if (hasProfileImage) {
            canvas.drawCircle((canvas.width / 2).toFloat(), (canvas.height / 2).toFloat(), strokeRadius, borderPaint)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (changed) {
            // The bitmap and shader are recreated only when the bounds change, so the mask always
            // matches the current size.
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            maskCanvas = Canvas(maskBitmap!!)
            maskShader = BitmapShader(maskBitmap!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            maskPaint.setShader(maskShader)
        }
    }
}
