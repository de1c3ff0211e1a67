/*
 * Shows one virtual meeting as a column of edit cells and acts as the EditContractView the
 * presenter drives. Data pushed in by setVirtualMeeting and setCallTo reaches the cells only once
 * the view exists. Earlier calls are parked in pendingMeeting and pendingCallTo, then replayed at
 * the end of onViewCreated. Every cell edit reports its ContentType to presenter.onModified, and
 * applyToMeeting copies the cell values back into a VirtualMeeting. setMode and setAllowModify
 * both feed refreshCells, which decides per cell whether it is editable and, in view mode, whether
 * the optional text cells show at all.
 */
package com.welsanor.virtualmeeting.ui.edit.detail

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.isVisible
import com.welsanor.virtualmeeting.base.BaseFragment
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.edit.EditContract
import com.welsanor.virtualmeeting.ui.edit.components.cells.EditCellEditText
import com.welsanor.virtualmeeting.ui.edit.components.cells.IEditCell
import unnamed.EditContractPresenter
import unnamed.EditContractView
import com.welsanor.virtualmeeting.databinding.FragmentVmDetailBinding
import unnamed.Logger2
import unnamed.OrganizerEntry
import unnamed.VirtualMeetingCallTo

class VMDetailViewFrag : BaseFragment(), EditContractView

{
    private lateinit var binding: FragmentVmDetailBinding
    private var presenter: EditContractPresenter? = null

    private lateinit var editCellEditTexts: List<EditCellEditText>
    private var cells: List<IEditCell<*, *>>? = null
    private var allowModify = false
    private var mode = EditContract.Mode.INVALID

    // checkNotNull throws IllegalStateException if the date-time cell has no range. A null
    // auto-dial-out value is stored as false. The username and call-to are overwritten only when
    // their cells yield a value.
    override fun applyToMeeting(vm: VirtualMeeting) {
        vm.title = binding.editCellTitle.getOutValue() as String?
        vm.description = binding.editCellDescription.getOutValue() as String?
        vm.company = binding.editCellCompany.getOutValue() as String?
        vm.location = binding.editCellLocation.getOutValue() as String?
        checkNotNull(binding.editCellDateTime.getOutValue()).let { range ->
            // Start and end come from the same range.
            vm.startTimeDate = range.start
            vm.stopTimeDate = range.end
        }
        vm.autodialout = binding.editCellAutoDialOut.getOutValue() ?: false
        binding.editCellHost.getOutValue()?.pair?.let {
            OrganizerEntry.keyOf(it)?.let { username ->
                vm.username = username
            }
        }
        binding.editCellCallTo.getOutValue()?.let { callTarget ->
            vm.setCallTo(callTarget)
        }
    }

    private var pendingCallTo: VirtualMeetingCallTo? = null
    override fun setCallTo(callTo: VirtualMeetingCallTo) {
        // A non-null view means onCreateView has run, so binding is ready to use.
        if (view != null) {
            binding.editCellCallTo.setIn(callTo, true)
            binding.editCellHost.setIn(callTo, true)
            // Host and call-to cells get the new call-to before the editability is recomputed.
            refreshCells()

            pendingCallTo = null
            return
        }
        pendingCallTo = callTo
    }

    override fun showError(type: ContentType?, message: String) {
        // Text cells show the message inline. Every other cell, and a type with no cell, falls
        // back to a long Toast.
        getCellView(type).let { view ->
            if (view is EditCellEditText) {
                view.setError(message)
            } else {
                Toast.makeText(requireAppContext(), message, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        editCellEditTexts = listOf(
            binding.editCellTitle,
            binding.editCellDescription,
            binding.editCellCompany,
            binding.editCellLocation
        )

        // The cells list must exist before the pending replays below, because refreshCells does
        // nothing while it is null.
        cells = listOf(
            binding.editCellCallTo,
            binding.editCellHost,
            binding.editCellDateTime,
            binding.editCellAutoDialOut
        ) + editCellEditTexts

        // The unchecked cast lets one listener with Any? parameters be assigned to cells of
        // different value types.
        cells!!.forEach {
            @Suppress("UNCHECKED_CAST")
            (it as IEditCell<Any?, Any?>).onModifiedListener = {
                type: ContentType, cell: IEditCell<*, *>, value: Any? ->
                Logger2.debug(
                    "onModifiedListener, type:" + type
                        + ", cell: " + cell.javaClass.getSimpleName()
                        + ", value:" + value
                )
                presenter?.onModified(type)
            }
        }

        // Held as a lambda, so the child fragment manager is fetched only when the date-time cell
        // asks for it.
        binding.editCellDateTime.fragmentManagerGetter = {
            childFragmentManager
        }

        // Call-to is replayed before the meeting, so the host spinner already has its rows when
        // setSelected looks up the username.
        pendingCallTo?.let { setCallTo(it) }
        pendingMeeting?.let { setVirtualMeeting(it) }
    }

    // Any type not listed, including null, maps to no cell.
    fun getCellView(type: ContentType?): View? {
        return when (type) {
            ContentType.TITLE -> binding.editCellTitle
            ContentType.DESCRIPTION -> binding.editCellDescription
            ContentType.COMPANY -> binding.editCellCompany
            ContentType.LOCATION -> binding.editCellLocation
            ContentType.CALL_TO -> binding.editCellCallTo
            ContentType.HOST -> binding.editCellHost
            else -> null
        }
    }

    // Nothing changes until a real mode is set. Example: mode EDIT with allowModify true locks the
    // title and host but leaves the other cells editable. VIEW locks every cell and hides empty
    // description, company and location.
    private fun refreshCells() {
        if (mode == EditContract.Mode.INVALID) return
        cells?.let {
            val modify = allowModify && mode != EditContract.Mode.VIEW
            it.forEach {
                // Title also sits in editCellEditTexts, but only these three can be hidden. The
                // title falls through to the CREATE-only branch below.
                if (it == binding.editCellDescription
                    || it == binding.editCellCompany
                    || it == binding.editCellLocation
                ) {
                    it as EditCellEditText
                    val visible = if (mode == EditContract.Mode.VIEW) {
                        !it.getOutValue().isNullOrEmpty()
                    } else true

                    it.isVisible = visible
                    setCellAllowModify(it, modify)

                } else if (it == binding.editCellTitle
                    || it == binding.editCellHost
                ) setCellAllowModify(it, mode == EditContract.Mode.CREATE)
                else setCellAllowModify(it, modify)
            }
        }
    }


    private fun setCellAllowModify(cell: IEditCell<*, *>, allowModify: Boolean) {
        cell.setAllowModify(allowModify)
    }

    private var pendingMeeting: VirtualMeeting? = null
    override fun setVirtualMeeting(vm: VirtualMeeting) {
        if (view != null) {
            Logger2.debug("setVM: $vm")
            // Stores the username as pending if the host spinner has no matching row yet.
            binding.editCellHost.setSelected(vm.username)
            editCellEditTexts.forEach {
                it.setIn(vm, true)
            }
            binding.editCellDateTime.setIn(vm, true)

            binding.editCellAutoDialOut.setInitialSwitch(vm.autodialout)

            vm.getCallTo()?.let {
                binding.editCellCallTo.setInitialCallTo(it)
            } ?: Logger2.warn("setVM with empty callTo")

            // The copy button and the code text are set only when an access code exists; otherwise
            // the button is hidden.
            if (!vm.access_code.isNullOrEmpty()) {
                binding.copyAccessCodeButton.visibility = View.VISIBLE
                binding.accessCodeText.text = vm.access_code
                binding.copyAccessCodeButton.setOnClickListener {
                    copyAccessCode(vm, it)
                }
            } else {
                binding.copyAccessCodeButton.visibility = View.GONE
            }

            refreshCells()

            pendingMeeting = null
            return
        }
        pendingMeeting = vm
    }

    override fun setPresenter(presenter: EditContractPresenter) {
        this.presenter = presenter
    }

    override fun setAllowModify(allow: Boolean) {
        allowModify = allow
        refreshCells()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentVmDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    // Only the text cells carry inline errors. Like applyToMeeting, this needs onViewCreated to
    // have run, since editCellEditTexts is lateinit.
    override fun clearErrors() {
        editCellEditTexts.forEach {
            it.clearError()
        }
    }

    override fun setMode(mode: EditContract.Mode) {
        this.mode = mode
        refreshCells()
    }

    // Puts the meeting's access code on the system clipboard and confirms with a short Toast.
    private fun copyAccessCode(vm: VirtualMeeting, view: View) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setText(vm.access_code)
        Toast.makeText(requireContext(), "Copied access code to clipboard", Toast.LENGTH_SHORT)
            .show()
    }
}
