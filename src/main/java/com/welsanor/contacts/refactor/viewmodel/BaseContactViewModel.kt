package com.welsanor.contacts.refactor.viewmodel

import android.content.Context
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsanor.contacts.refactor.data.source.ContactSource
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.launch
import unnamed.ApiError

/**
 * Base view model class for all contact view model classes
 */
open class BaseContactViewModel(val contactsRepository: ContactSource) : ViewModel() {
    internal val context: Context = contactsRepository.context
    open fun getContext(): Context = context

    internal val loadingState = MutableLiveData<Boolean>()

    fun getLoadingState(): LiveData<Boolean> {
        return loadingState
    }

    internal val errorState = MutableLiveData<Boolean>()

    fun getErrorState(): LiveData<Boolean> {
        return errorState
    }

    internal val errorMessage = MutableLiveData<ApiError?>()

    fun getErrorMessage(): LiveData<ApiError?> {
        return errorMessage
    }

    private val successState = MutableLiveData<Boolean>()

    /**
     * Loads the avatar of the specified number or extension to the specified image view
     */
    fun loadAvatar(imageView: ImageView, user: String, smallSize: Boolean, round: Int) {
        contactsRepository.getSmallAvatar(imageView, user, smallSize, round)
    }

    /**
     * Takes in a LiveData's [Result] and lambda function for data operations
     */
    open fun <T> processResponse(result: Result<T>, process: (Result<T>) -> Unit) {
        // viewModelScope runs on the main thread, so the LiveData values can be set directly; once
        // the view model is cleared, the launch is cancelled and process may never run.
        viewModelScope.launch {
            when (result.status) {
                Result.Status.LOADING -> {
                    setLoadingState()
                }
                Result.Status.SUCCESS -> {
                    setSuccessState()
                }
                Result.Status.ERROR -> {
                    setErrorState()
                    // Set only on ERROR and never cleared, so observers keep the last error
                    // through later loading or success.
                    errorMessage.value = result.error
                }
            }
            // process runs after the state flags are updated, so it sees flags that match this
            // result.
            process(result)
        }
    }

    /**
     * Update loading state to true, success and error state to false
     */
    protected fun setLoadingState() {
        // Each setter leaves exactly one of the three flags true.
        loadingState.value = true
        successState.value = false
        errorState.value = false
    }

    /**
     * Update error state to true, loading and success state to false
     */
    protected fun setErrorState() {
        loadingState.value = false
        successState.value = false
        errorState.value = true
    }

    /**
     * Update success state to true, loading and error state to false
     */
    protected fun setSuccessState() {
        loadingState.value = false
        successState.value = true
        errorState.value = false
    }
}
