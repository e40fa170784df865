/*
 * Runs the signup survey as a full-screen paged dialog that loads the courier's saved answers and
 * lets them be edited one question per page. The courier then saves the result or discards it. The
 * composable keeps a draft (base survey plus edited answers), the current page, and flags for
 * saving, errors and the discard prompt. Every save path goes through saveSurvey, which reads and
 * writes those same state holders, closes the dialog on success and merges edits after a conflict.
 * AnswerField draws each question as free text, a single choice or a capped multiple choice, and
 * reports every change through one edit callback.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.teldavia.courier.R
import com.teldavia.courier.business.OperationsException
import com.teldavia.courier.business.OperationsProblem
import com.teldavia.courier.business.SURVEY_TEXT_LIMIT
import com.teldavia.courier.business.SignupSurvey
import com.teldavia.courier.business.SurveyField
import com.teldavia.courier.business.firstMissingRequiredQuestion
import com.teldavia.courier.business.firstShiftSurveyFields
import com.teldavia.courier.business.mergeSurveyEdits
import com.teldavia.courier.business.showsFollowUp
import com.teldavia.courier.business.signupQuestions
import com.teldavia.courier.business.withAnswer

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/** Presents the signup survey as a full-screen dialog, one question per page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignupSurveyScreen(
    accountId: String,
    load: suspend () -> SignupSurvey,
    saveAnswers: suspend (SignupSurvey) -> SignupSurvey,
    /**
     * True when the survey must be completed before the first shift. The
     * screen then resumes at the first missing required question, and the
     * required questions must be answered before moving on or finishing.
     */
    requiredBeforeFirstShift: Boolean = false,
    onClose: () -> Unit,
) {
    // Everything remembered below, the saved draft and page included, is keyed on the account, so
    // switching accounts starts a fresh load instead of showing another account's draft.
    key(accountId) {
        val scope = rememberCoroutineScope()
        // The draft, the page and the discard prompt survive configuration
        // changes and process death.
        val draftState = rememberSaveable(stateSaver = draftSaver) { mutableStateOf<SurveyDraft?>(null) }
        // Kept as a MutableState holder as well as a delegate, because saveSurvey needs the holder
        // itself to replace the draft after a conflict.
        var draft by draftState
        // The restored page is used directly as an index into signupQuestions.
        var page by rememberSaveable { mutableIntStateOf(0) }
        // Bumped by the retry button to run the load again.
        var retry by remember { mutableIntStateOf(0) }
        // Holds a string resource id, not text. It is not saveable, so after process death the
        // message is gone, and a missing draft simply triggers a new load.
        val errorState = remember { mutableStateOf<Int?>(null) }
        var error by errorState
        // Not saveable either: an interrupted save is not shown as still running after
        // restoration.
        val savingState = remember { mutableStateOf(false) }
        var saving by savingState
        val confirmState = rememberSaveable { mutableStateOf(false) }
        var confirmDiscard by confirmState
        // Shared by the system back/outside dismissal and the top bar's back icon. It does nothing
        // during a save, and with unsaved edits it only raises the prompt.
        val dismiss = {
            if (!saving) {
                if (draft?.dirty == true) confirmDiscard = true else onClose()
            }
        }
        // Runs on first composition and again each time retry is bumped.
        LaunchedEffect(retry) {
            // Only fetch when no draft exists yet.
            if (draft != null) return@LaunchedEffect
            // Clearing the error brings back the spinner while the retry is in flight.
            error = null
            try {
                // Any failure other than cancellation is turned into the load error below.
                // Cancellation is rethrown so that leaving the screen does not surface an error.
                val loaded = load()
                // Required mode resumes at the first missing required question,
                // otherwise at the first unanswered one.
                page = if (requiredBeforeFirstShift && loaded.answers.isNotEmpty()) {
                    loaded.answers.firstMissingRequiredQuestion()
                } else {
                    signupQuestions.indexOfFirst { (loaded.answers[it.field.key] ?: emptyList()).isEmpty() }
                }.coerceAtLeast(0)
                draft = SurveyDraft(loaded)
            } catch (e: CancellationException) { throw e } catch (_: Exception) { error = R.string.survey_load_error }
        }
        // Binds saveSurvey to this screen's state holders so the last-page button can call it
        // without arguments.
        fun save() = saveSurvey(onClose, scope, draftState, savingState, confirmState, errorState, saveAnswers, load)
        // Turning off the platform width lets the dialog's surface fill the whole screen.
        Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize()) {
                // imePadding keeps the navigation buttons above the soft keyboard while a text
                // answer is being typed.
                Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
                    TopAppBar(title = lambdaTitle, navigationIcon = { IconButton(onClick = dismiss, enabled = !saving) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.close)) } })
                    val current = draft
                    if (current == null) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // No draft yet: a spinner while loading, or the error text with a
                            // retry button that bumps retry to rerun the effect.
                            if (error == null) CircularProgressIndicator() else {
                                Text(stringResource(R.string.survey_load_error)); OutlinedButton({ retry += 1 }, content = lambdaGpsRefresh)
                            }
                        }
                    } else {
                        val entry = signupQuestions[page]
                        val questionField = entry.field
                        val followUp = entry.followUp
                        // In required mode the questions of the first-shift set
                        // must be answered; all others stay skippable.
                        val requiredEntry = requiredBeforeFirstShift && questionField.key in firstShiftSurveyFields
                        // The answer list for this page's main field. Empty when unanswered, since
                        // cleared answers are stored as an empty list.
                        val values = current.edited[questionField.key].orEmpty()
                        // A required page must hold a real value (blank counts as
                        // missing) before its button advances or completes.
                        val requiredMissing = requiredEntry && values.all { it.isBlank() }
                        // Every change replaces the whole draft with a copy holding the updated
                        // answers. The entry is passed along so withAnswer knows which question
                        // the field belongs to.
                        val edit: (SurveyField, List<String>) -> Unit = { field, newValues ->
                            draft = current.copy(edited = current.edited.withAnswer(entry, field, newValues))
                        }
                        // Keying on the page gives each question its own scroll state, so a new
                        // page starts at the top.
                        key(page) {
                            Column(
                                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Text(stringResource(entry.section), style = MaterialTheme.typography.labelLarge)
                                if (page == 0) {
                                    Text(stringResource(if (requiredBeforeFirstShift) R.string.survey_required_intro else R.string.survey_intro), style = MaterialTheme.typography.bodyMedium)
                                }
                                if (page == 4) Text(stringResource(R.string.survey_bag_note), style = MaterialTheme.typography.bodyMedium)
                                if (questionField.key == "minimum_extra_pay") Text(stringResource(R.string.survey_pay_note), style = MaterialTheme.typography.bodyMedium)
                                // Inputs are disabled while a save runs, so the answers being sent
                                // cannot change underneath it.
                                AnswerField(questionField, current.edited, !saving, edit)
                                // Show the follow-up when the answer calls for it.
                                if (entry.showsFollowUp(current.edited)) {
                                    // The follow-up edits the same answers map through the same
                                    // callback as the main field.
                                    followUp?.let { AnswerField(it.field, current.edited, !saving, edit) }
                                }
                            }
                        }
                        HorizontalDivider()
                        Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                            // Shows save and conflict messages here. A load error never reaches
                            // this branch, because a loaded draft exists.
                            error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    stringResource(
                                        when {
                                            // The position label marks whether the current
                                            // question is required, optional within required mode,
                                            // or plain.
                                            requiredEntry -> R.string.survey_position_required
                                            requiredBeforeFirstShift -> R.string.survey_position_optional
                                            else -> R.string.survey_position
                                        },
                                        page + 1, signupQuestions.size),
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                // An in-between save button, shown only with unsaved edits and not
                                // on the last page, where the main button already saves.
                                if (current.dirty && page != signupQuestions.lastIndex) TextButton(SaveSurveyAction(onClose, scope, draftState, savingState, confirmState, errorState, saveAnswers, load), enabled = !saving) { Text(stringResource(if (saving) R.string.survey_saving else R.string.survey_save)) }
                            }
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End), verticalAlignment = Alignment.Top) {
                                // Back is always allowed (except while saving), even when the
                                // current required page is still empty.
                                if (page > 0) OutlinedButton({ page -= 1 }, enabled = !saving, content = lambdaSurveyBack)
                                // Forward is blocked on a required page until it has a real value.
                                // Otherwise, an empty answer makes the button read Skip.
                                if (page < signupQuestions.lastIndex) Button({ page += 1 }, enabled = !saving && !requiredMissing) {
                                    Text(
                                        stringResource(when {
                                            requiredMissing -> R.string.survey_next // required pages hold the button
                                            values.all { it.isBlank() } -> R.string.survey_skip
                                            else -> R.string.survey_next
                                        }),
                                    )
                                } else {
                                    // The final button re-checks all required questions, since
                                    // earlier pages may have been left empty on the way here.
                                    Button({
                                        // Required mode: a still-missing required
                                        // question sends the courier back to it
                                        // instead of saving.
                                        val missing = if (requiredBeforeFirstShift)
                                            current.edited.firstMissingRequiredQuestion() else -1
                                        // save() closes at once when nothing changed. Otherwise it
                                        // sends the edits and closes only on success.
                                        if (missing >= 0) page = missing else save()
                                    }, enabled = !saving && !requiredMissing) {
                                        // The label reads Finish when there is nothing to save,
                                        // because the button will just close.
                                        Text(stringResource(when {
                                            saving -> R.string.survey_saving
                                            current.dirty -> R.string.survey_save
                                            else -> R.string.survey_finish
                                        }))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Tapping outside only hides the prompt. Discard closes without saving. Save goes through
        // saveSurvey, which clears the prompt itself when it starts sending.
        if (confirmDiscard) AlertDialog(onDismissRequest = { confirmDiscard = false }, confirmButton = { TextButton(DiscardDialogSaveAction(onClose, scope, draftState, savingState, confirmState, errorState, saveAnswers, load)) { Text(stringResource(R.string.survey_save)) } }, dismissButton = { TextButton(onClose, content = lambdaDiscard) }, title = lambdaUnsaved)
    }
}

/** The survey save behind the screen's save actions ([SaveSurveyAction], [DiscardDialogSaveAction]). */
internal fun saveSurvey(
    onClose: () -> Unit, scope: CoroutineScope, draftState: MutableState<SurveyDraft?>, savingState: MutableState<Boolean>,
    confirmState: MutableState<Boolean>, errorState: MutableState<Int?>, saveAnswers: suspend (SignupSurvey) -> SignupSurvey, load: suspend () -> SignupSurvey,
) {
    // Delegates over the screen's holders, so assignments here update the composable's state
    // directly.
    var draft by draftState; var saving by savingState; var confirmDiscard by confirmState; var error by errorState
    val current = draft
    // Ignores a call before the draft has loaded, and a second tap while a save is already
    // running.
    if (current == null || saving) return
    if (!current.dirty) {
        onClose()
        return
    }
    // saving is set before the coroutine starts, so a second tap in the same frame is already
    // rejected by the guard above.
    saving = true; confirmDiscard = false; error = null
    scope.launch {
        try {
            try {
                // Sends the base survey with its answers swapped for the edited ones.
                saveAnswers(current.base.copy(answers = current.edited))
                onClose()
            } catch (e: OperationsException) {
                // Only a conflict is handled here. Any other OperationsException is rethrown to
                // the outer catch and reported as a save error.
                if (e.problem != OperationsProblem.Conflict) throw e
                // Another device saved first: reload and carry the
                // local edits over onto the server's answers.
                val latest = load()
                // The new draft's base is the server's latest survey, so the next save compares
                // against it. mergeSurveyEdits gets the old base, the local edits and the latest
                // answers to rebuild the edited map. If this reload fails, the outer catch shows a
                // save error and the old draft stays.
                draft = SurveyDraft(latest, mergeSurveyEdits(current.base.answers, current.edited, latest.answers))
                error = R.string.survey_conflict
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The draft is left untouched on failure, so the courier can retry without losing
            // edits.
            error = R.string.survey_save_error
        } finally {
            // Runs on success, conflict, failure and cancellation, so the buttons always unlock
            // again.
            saving = false
        }
    }
}

/** Renders one survey field as a text input or as a list of choices. */
@Composable
private fun AnswerField(field: SurveyField, answers: Map<String, List<String>>, enabled: Boolean, edit: (SurveyField, List<String>) -> Unit) {
    // An unanswered field reads as an empty list.
    val value = answers[field.key].orEmpty()
    Text(stringResource(field.label), style = MaterialTheme.typography.titleMedium)
    // Multiple-choice fields allow at most field.limit selections; single
    // choices form one selectable group.
    val labelResources = field.choiceLabels
    if (labelResources == null) {
        // Free-text answers are capped at 500 code points.
        OutlinedTextField(
            value = value.firstOrNull().orEmpty(),
            onValueChange = { text -> if (text.codePointCount(0, text.length) <= SURVEY_TEXT_LIMIT) edit(field, if (text.isEmpty()) emptyList() else listOf(text)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = lambdaWrite,
            maxLines = 5, minLines = 2,
        )
        // Text fields stop here. The rest handles fields that carry choice labels.
        return
    }
    // Labels are matched to field.choices by index, so both must list the same number of items in
    // the same order.
    val labels = stringArrayResource(labelResources)
    if (field.multiple) {
        Text(stringResource(if (field.limit == 3) R.string.survey_choose_three else R.string.survey_choose_many), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Only single choices are grouped, so accessibility services treat their rows as one radio
    // group.
    val groupModifier = if (field.multiple) Modifier else Modifier.selectableGroup()
    Column(groupModifier) {
        field.choices.forEachIndexed { index, choice ->
            val selected = choice in value
            // Single-choice rows are always enabled (unless the field is). Multiple-choice rows
            // stay enabled when already selected, so they can be unchecked, or while fewer than
            // limit are picked. For example, with limit 3 and three picks, the other rows grey
            // out.
            val toggleable = enabled && (!field.multiple || selected || value.size < field.limit)
            val rowModifier = if (field.multiple)
                Modifier.toggleable(value = selected, enabled = toggleable, role = Role.Checkbox, onValueChange = { checked ->
                    val updated = if (checked) field.choices.filter { choice == it || it in value } else value - choice
                    edit(field, updated)
                })
            else
                Modifier.selectable(selected = selected, enabled = toggleable, role = Role.RadioButton, onClick = { edit(field, listOf(choice)) })
            // The whole row, at least 48dp tall, is the touch target. The Checkbox and RadioButton
            // get null callbacks so the row's modifier alone handles clicks.
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).then(rowModifier).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (field.multiple) Checkbox(checked = selected, onCheckedChange = null, enabled = toggleable)
                else RadioButton(selected = selected, onClick = null, enabled = toggleable)
                Text(labels[index], color = if (toggleable) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            }
        }
        // A radio group cannot be unselected by tapping, so this button lets a single-choice
        // answer be cleared back to no answer.
        if (!field.multiple && value.isNotEmpty()) TextButton(onClick = { edit(field, emptyList()) }, enabled = enabled, content = lambdaClear)
    }
}

/** Saves the draft as its base survey and its edited answers, both as JSON;
 *  any other saved shape restores to no draft. */
private val draftSaver = listSaver<SurveyDraft?, Any>(
    save = { draft ->
        if (draft == null) emptyList()
        else listOf(draft.base.json().toString(), draft.base.copy(answers = draft.edited).json().toString())
    },
    restore = { values ->
        if (values.size != 2) null
        else SurveyDraft(
            SignupSurvey.parse(JSONObject(values[0] as String)),
            SignupSurvey.parse(JSONObject(values[1] as String)).answers,
        )
    },
)
