/*
 * Shows one exam question with its text, optional image, optional passage behind a details toggle,
 * the shuffled answer list, the correct answers and an explanation panel. The Question object is
 * passed through App extras keyed by its serial, while the fragment arguments carry only the
 * serial, the mode and the shuffle seed. The call order matters: onAttach resolves the listener,
 * onCreate loads the question, mode and shuffled answers, and onViewCreated builds the answer
 * adapter through setMode and fills the views. The listener owns the selected answers, and the
 * adapters report every change back to it.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseBottomSheetFragment
import com.cyriro.base.showToast
import com.cyriro.data.Question
import com.cyriro.extensions.isMcr
import com.cyriro.support.HtmlFormatter
import com.cyriro.support.QuestionAnswers
import kotlinx.android.synthetic.main.fragment_question.*
import java.io.File
import java.util.ArrayList
import java.util.Random
import java.util.UUID

class QuestionFragment : BaseBottomSheetFragment() {

    /**
     * Lazy because requireContext throws before attach; it is first read by loadImage, after the
     * view exists.
     */
    private val imageFilesRootDir: File by lazy {
        requireContext().filesDir
    }

    /**
     * Assigned only in setMode; its concrete adapter class depends on the mode and on whether the
     * question is multi-answer.
     */
    private lateinit var adapterAnswers: RecyclerView.Adapter<*>
    private lateinit var adapterCorrectAnswers: CorrectAnswersAdapter

    private lateinit var question: Question
    /**
     * The answer strings in the order produced by the seeded shuffle, so the same arguments give
     * the same order after recreation.
     */
    private lateinit var answers: List<String>

    /**
     * Set in onAttach, and used by setMode and notifyAnswersChanged.
     */
    lateinit var listener: Listener

    var explanationVisible = false
        private set

    private lateinit var mode: Mode

    /**
     * Read by updatePassage and updateDetailsButton; after changing it, call both so the passage
     * and the button label stay in sync, as the details button handler does.
     */
    var detailsHidden = true

    interface Listener {
        /**
         * @return A modifiable and mutable copy of the current selected answers.
         * This should not be null, and if there are no selected answers, it should
         * return an empty set
         */
        fun getSelectedAnswers(question: Question): Set<String>

        fun onAnswersChanged(selected: Set<String>)
    }

    /**
     * The filename is resolved relative to the app's files directory; a null name hides the view
     * instead of leaving a previous image visible.
     */
    private fun loadImage(view: ImageView, filename: String?) {
        if (filename != null) {
            val file = File(imageFilesRootDir, filename)
            Glide.with(this).load(file).into(view)
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }

    /**
     * Opens a full-screen viewer for the same relative filename that loadImage used; with no image
     * it only shows a toast.
     */
    private fun viewImage(filename: String?) {
        if (filename != null) {
            val intent = ImageViewerActivity.createIntent(requireContext(), filename)
            startActivity(intent)
        } else {
            showToast(requireContext(), "Image cannot be viewed")
        }
    }

    private fun notifyAnswersChanged(selected: MutableSet<String>) {
        listener.onAnswersChanged(selected)
    }

    /**
     * HTML containing a table goes to the WebView with a transparent background, and any other
     * HTML becomes spanned text; only one of the two views is visible at a time.
     */
    private fun updateQuestion() {
        val questionHtml = question.question
        if (HtmlFormatter.containsTable(questionHtml)) {
            val styledHtml = HtmlFormatter.wrapWithStyle(questionHtml, "#475964")
            webViewQuestion.visibility = View.VISIBLE
            webViewQuestion.loadDataWithBaseURL(null, styledHtml, "text/html", "utf-8", null)
            webViewQuestion.setBackgroundColor(Color.TRANSPARENT)
            textQuestion.visibility = View.GONE
        } else {
            textQuestion.visibility = View.VISIBLE
            textQuestion.text = HtmlFormatter.toSpanned(questionHtml)
            webViewQuestion.visibility = View.GONE
        }
        loadImage(imageQuestion, question.questionImage)
    }

    /**
     * The button appears only when the question has a passage, and its label reflects the current
     * detailsHidden value.
     */
    private fun updateDetailsButton() {
        if (QuestionAnswers.hasPassage(question)) {
            buttonDetails.visibility = View.VISIBLE
        } else {
            buttonDetails.visibility = View.GONE
        }

        buttonDetails.text = if (detailsHidden) "Show Details" else "Hide Details"
    }

    /**
     * When a passage exists, at most one of the text and WebView is visible, and only while
     * details are shown; the passage image is loaded only when details are shown, so each reveal
     * reloads it.
     */
    private fun updatePassage() {
        if (!QuestionAnswers.hasPassage(question)) {
            textPassage.visibility = View.GONE
            webViewPassage.visibility = View.GONE
            imagePassage.visibility = View.GONE
        } else {
            // The non-null assertion relies on hasPassage having returned true just above.
            val questionPassage = question.passage!!
            if (HtmlFormatter.containsTable(questionPassage)) {
                val styledHtml = HtmlFormatter.wrapWithStyle(questionPassage, "#475964")

                webViewPassage.visibility = if (detailsHidden) View.GONE else View.VISIBLE
                webViewPassage.loadDataWithBaseURL(null, styledHtml, "text/html", "utf-8", null)
                webViewPassage.setBackgroundColor(Color.TRANSPARENT)
                textPassage.visibility = View.GONE
            } else {
                textPassage.visibility = if (detailsHidden) View.GONE else View.VISIBLE
                textPassage.text = HtmlFormatter.toSpanned(questionPassage)
                webViewPassage.visibility = View.GONE
            }

            if (detailsHidden) {
                imagePassage.visibility = View.GONE
            } else {
                loadImage(imagePassage, question.passageImage)
            }
        }
    }

    /**
     * Needs question and listener already set and the view already created, because it writes
     * listAnswers.adapter. NORMAL always uses multi-select, SHOW_AS_I_GO uses multi-select only
     * for isMcr questions and single-select otherwise, and IS_COMPLETE gets an adapter with no
     * change callback, so selections stay fixed.
     */
    fun setMode(mode: Mode) {
        this.mode = mode

        // The listener's current selection seeds the new adapter, so switching modes keeps what
        // was already chosen.
        val selected: Set<String> = listener.getSelectedAnswers(question)

        if (mode == Mode.NORMAL) {
            adapterAnswers = MultiSelectAnswerAdapter(question, answers, selected) {
                notifyAnswersChanged(it)
            }
        } else if (mode == Mode.SHOW_AS_I_GO) {
            if (question.isMcr()) {
                adapterAnswers = MultiSelectAnswerAdapter(question, answers, selected) {
                    notifyAnswersChanged(it)
                }
            } else {
                adapterAnswers = SingleSelectAnswerAdapter(question, answers, selected) {
                    notifyAnswersChanged(it)
                }
            }
        } else if (mode == Mode.IS_COMPLETE) {
            adapterAnswers = AnswerAdapter(question, answers, selected)
        } else {
            throw IllegalStateException("I don't know this mode")
        }

        listAnswers.adapter = adapterAnswers
    }

    companion object {
        private const val K_QUESTION = "QuestionFragment.question_serial"
        private const val K_MODE = "mode"
        private const val K_SEED = "seed"

        /**
         * Only the serial goes into the Bundle, and the Question itself is parked in App extras
         * under extraKey(serial). Two fragments for the same serial therefore share one extras
         * slot.
         */
        fun newInstance(question: Question, mode: Mode, seed: Long): QuestionFragment {
            val fragment = QuestionFragment()
            val bundle = Bundle()
            bundle.putString(K_QUESTION, question.serial)
            App.getInstance().putExtra(extraKey(question.serial), question)
            bundle.putSerializable(K_MODE, mode)
            bundle.putLong(K_SEED, seed)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * For example, serial "A1" gives the key "QuestionFragment.question_serialA1".
         */
        private fun extraKey(serial: String): String {
            return K_QUESTION + serial
        }
    }

    enum class Mode {
        IS_COMPLETE,
        SHOW_AS_I_GO,
        NORMAL
    }

    /**
     * Returns false if nothing was loaded (if question was null)
     */
    fun loadArguments(savedInstanceState: Bundle?): Boolean {
        // The mode is read from the arguments even when the question is missing; a false return
        // makes onCreate call bailOut.
        val questionSerial = arguments?.getString(K_QUESTION)!!
        val storedQuestion = App.getInstance().takeExtra<Question>(extraKey(questionSerial))
        mode = arguments?.getSerializable(K_MODE) as Mode
        if (storedQuestion == null) {
            return false
        }

        question = storedQuestion

        if (savedInstanceState != null) {
            // A saved mode overrides the argument mode, so a mode set later through setMode
            // survives recreation.
            mode = savedInstanceState.getSerializable(K_MODE) as Mode
        }

        val seed: Long = arguments?.getLong(K_SEED) ?: UUID.randomUUID().toString().hashCode().toLong()
        // The same seed always yields the same shuffled answer order.
        val random = Random(seed)
        answers = QuestionAnswers.shuffledAnswers(question, random)
        return true
    }

    fun toggleExplanation() {
        // The panel opens only when the flag is now true and canShowExplanation allows it;
        // otherwise every explanation view is hidden and the answer list comes back.
        explanationVisible = !explanationVisible

        if (explanationVisible && QuestionAnswers.canShowExplanation(question, App.getInstance().brandConfig)) {
            rootExplanation.visibility = View.VISIBLE
            // We might have explanation or just answer images
            // so we need a null check
            if (QuestionAnswers.hasExplanation(question, App.getInstance().brandConfig)) {
                // The non-null assertion relies on hasExplanation having returned true just above.
                val explanationHtml = QuestionAnswers.explanationText(question, App.getInstance().brandConfig)!!
                if (HtmlFormatter.containsTable(explanationHtml)) {
                    val styledHtml = HtmlFormatter.wrapWithStyle(explanationHtml, "#767676")
                    webViewExplanation.visibility = View.VISIBLE
                    webViewExplanation.loadDataWithBaseURL(null, styledHtml, "text/html", "utf-8", null)
                    webViewExplanation.setBackgroundColor(Color.TRANSPARENT)
                    textExplain.visibility = View.GONE
                } else {
                    textExplain.visibility = View.VISIBLE
                    textExplain.text = HtmlFormatter.toSpanned(explanationHtml)
                    webViewExplanation.visibility = View.GONE
                }
            } else {
                // Clear the current if there's no explanation currently
                webViewExplanation.visibility = View.GONE
                textExplain.visibility = View.GONE
            }
            // The explanation image is loaded even when there is no explanation text, so an answer
            // image alone can fill the panel.
            loadImage(imageExplain, question.explanationImage)
            // The answer list and the explanation panel replace each other rather than showing
            // together.
            listAnswers.visibility = View.GONE
        } else {
            rootExplanation.visibility = View.GONE
            textExplain.visibility = View.GONE
            imageExplain.visibility = View.GONE
            webViewExplanation.visibility = View.GONE
            listAnswers.visibility = View.VISIBLE
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        val parent = parentFragment
        // See if the listener is a fragment or activity that implements the listener
        this.listener = if (parent is Listener) {
            parent
        } else {
            if (this.context !is Listener) {
                throw IllegalStateException("${this.javaClass.simpleName} must be attached" +
                        " to a parent that implements the class passed in onAttach")
            }
            this.context as Listener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops the screen when the question was not found in App extras.
        if (!loadArguments(savedInstanceState)) baseActivity().bailOut()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_question, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Puts the question back into App extras, so loadArguments finds it again under the same
        // serial key after recreation.
        App.getInstance().putExtra(extraKey(question.serial), question)
        outState.putSerializable(K_MODE, mode)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (listAnswers.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        val layoutManager = LinearLayoutManager(activity)
        listAnswers.layoutManager = layoutManager
        // Let our container scroll, dang it
        listAnswers.isNestedScrollingEnabled = false
        // Called here rather than in onCreate, because setMode writes to listAnswers, which exists
        // only once the view is created.
        setMode(mode)

        // Init and populate our correct answers
        val correctAnswers = ArrayList<String>()

        // An empty answers list marks a single-answer question whose only correct value is
        // question.answer. For example, answers [] with answer "B" gives ["B"], while answers
        // ["A","C"] gives ["A","C"].
        if (question.answers.isEmpty()) {
            // MCQ
            correctAnswers.add(question.answer)
        } else {
            // MCR
            correctAnswers.addAll(question.answers)
        }

        adapterCorrectAnswers = CorrectAnswersAdapter(correctAnswers)
        listCorrectAnswers.adapter = adapterCorrectAnswers

        // Starts hidden, which matches explanationVisible starting as false.
        rootExplanation.visibility = View.GONE

        imageExplain.setOnClickListener {
            viewImage(question.explanationImage)
        }

        imagePassage.setOnClickListener {
            viewImage(question.passageImage)
        }

        imageQuestion.setOnClickListener {
            viewImage(question.questionImage)
        }

        buttonDetails.setOnClickListener {
            // Flips the state first, then redraws the passage and the button from it.
            detailsHidden = !detailsHidden
            updatePassage()
            updateDetailsButton()
        }

        // The initial render uses the default detailsHidden value of true, so the passage starts
        // collapsed.
        updateQuestion()
        updateDetailsButton()
        updatePassage()
    }

}
