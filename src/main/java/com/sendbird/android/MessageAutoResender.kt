/*
 * Keeps a queue of pending messages and resends them one at a time on a single worker thread while
 * the connection is up. Messages enter the queue in two ways: they are loaded from the local
 * store, or register marks and stores them first. onConnected starts the loop, and each finished
 * resend either keeps the head or drops it and schedules the next one. onDisconnected cancels
 * submitted runs, and cancelAll also passes the queued messages to the store before emptying the
 * queue. The online flag, queue and task list are shared between caller threads and the worker.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference

object MessageAutoResender {
    /**
     * Reports how a resend ended. proceedToNext drops the head, and channelDeleted drops every
     * queued message of that channel.
     */
    internal interface AutoResendHandler {
        fun onFinished(proceedToNext: Boolean, channelDeleted: Boolean)
    }

    /**
     * Optional observer, called after each resend result and before the next head is scheduled.
     */
    internal var hook: AutoResendHandler? = null

    private val messageDataSource: MessageDataSource = MessageDataSource.getInstance()
    /**
     * The head is peeked, not taken, so a message stays queued until a result says to drop it.
     */
    internal val registeredQueue: BlockingQueue<BaseMessage> = LinkedBlockingQueue()
    /**
     * Futures of submitted runs, kept so onDisconnected and cancelAll can cancel them.
     */
    private val tasks: MutableList<Future<*>> = mutableListOf()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Read both in register and inside each run, so no resend starts while offline.
     */
    private val online = AtomicReference(false)

    fun loadAutoResendRegisteredMessages() {
        registeredQueue.addAll(messageDataSource.loadAllPendingMessages())
    }

    /**
     * Returns false only for a message not in PENDING status. A message whose requestId is already
     * queued returns true without being stored or queued twice.
     */
    fun register(message: BaseMessage): Boolean {
        if (message.sendingStatus != BaseMessage.SendingStatus.PENDING) {
            return false
        }

        if (registeredQueue.any { it.requestId == message.requestId }) {
            return true
        }

        message.setAutoResendRegistered(true)
        message.sendingStatus = BaseMessage.SendingStatus.PENDING
        messageDataSource.upsert(message)

        Logger.dt(Tag.AUTO_RESENDER, "register new message")
        registeredQueue.add(message)
        // Offline registrations wait in the queue until onConnected starts the loop.
        if (online.get()) {
            resendHeadAndRepeat()
        }

        return true
    }

    // Resends the head of the queue on the single worker thread and, when it is done, moves on to the next one.
    @Synchronized
    internal fun resendHeadAndRepeat() {
        Logger.dt(Tag.AUTO_RESENDER, "resendHeadAndRepeat called [queue : ${registeredQueue.size}]")
        tasks.add(
            executor.submit(Runnable {
                // An empty queue ends the loop; the next register or onConnected restarts it.
                val message = registeredQueue.peek() ?: return@Runnable
                if (!online.get()) return@Runnable
                Logger.dt(Tag.AUTO_RESENDER, "resending head")

                getChannelAndResend(message, object : AutoResendHandler {
                    override fun onFinished(proceedToNext: Boolean, channelDeleted: Boolean) {
                        Logger.dt(
                            Tag.AUTO_RESENDER,
                            "getChannelAndResend proceedToNext:$proceedToNext, channelDeleted:$channelDeleted"
                        )
                        if (channelDeleted) {
                            ChannelDataSource.getInstance().delete(message.channelUrl)
                            registeredQueue.removeAll { it.channelUrl == message.channelUrl }
                            hook?.onFinished(proceedToNext, channelDeleted)
                            resendHeadAndRepeat()
                        } else if (proceedToNext) {
                            registeredQueue.remove(message)
                            hook?.onFinished(proceedToNext, channelDeleted)
                            resendHeadAndRepeat()
                        } else {
                            // Neither flag is set, so the head stays queued and no next run is
                            // scheduled until resendHeadAndRepeat is called again.
                            hook?.onFinished(proceedToNext, channelDeleted)
                        }
                    }
                })
            })
        )
    }

    internal fun getChannelAndResend(message: BaseMessage, handler: AutoResendHandler) {
        getChannel(message) { channel, _ ->
            if (channel == null) {
                // A missing channel, including one of unknown type, counts as deleted, which drops
                // all queued messages with that URL.
                handler.onFinished(proceedToNext = true, channelDeleted = true)
                return@getChannel
            }

            channel.resendBaseMessage(message) { sent, e ->
                Logger.dt(Tag.AUTO_RESENDER, "resend result status:${sent?.sendingStatus}, e:$e")
                if (sent == null) {
                    // A null result also moves on and drops the head.
                    handler.onFinished(proceedToNext = true, channelDeleted = false)
                } else {
                    // For example, a result that is still auto-resendable keeps the head and stops
                    // the loop, while one that is not gets dropped. Error code 900020 or 900500 on
                    // the result counts as a deleted channel.
                    handler.onFinished(
                        proceedToNext = !sent.isAutoResendable,
                        channelDeleted = setOf(900020, 900500).contains(sent.mErrorCode)
                    )
                }
            }
        }
    }

    private fun getChannel(
        message: BaseMessage,
        handler: (BaseChannel?, Exception?) -> Unit
    ) {
        when (message.channelType) {
            BaseChannel.ChannelType.OPEN ->
                OpenChannel.getChannelInternal(
                    message.channelUrl,
                    OpenChannel.OpenChannelGetHandler { openChannel, e -> handler(openChannel, e) }
                )

            BaseChannel.ChannelType.GROUP ->
                GroupChannel.getChannelInternal(
                    message.channelUrl,
                    GroupChannel.GroupChannelGetHandler { groupChannel, e ->
                        handler(
                            groupChannel,
                            e
                        )
                    }
                )

            else -> handler(null, IllegalStateException("Unknown channel type"))
        }
    }

    internal fun BaseChannel.resendBaseMessage(
        baseMessage: BaseMessage,
        handler: (BaseMessage?, Exception?) -> Unit
    ) {
        // For message types other than UserMessage and FileMessage, nothing is called, so the
        // handler is not invoked.
        when (baseMessage) {
            is UserMessage -> autoResendMessage(
                baseMessage,
                BaseChannel.ResendUserMessageHandler { message, e ->
                    handler(message, e)
                }
            )

            is FileMessage -> autoResendMessage(
                baseMessage,
                BaseChannel.ResendFileMessageHandler { message, e ->
                    handler(message, e)
                }
            )
        }
    }

    @Synchronized
    fun onConnected() {
        Logger.dt(Tag.AUTO_RESENDER, "onConnected")
        online.set(true)
        resendHeadAndRepeat()
    }

    @Synchronized
    fun onDisconnected() {
        Logger.dt(Tag.AUTO_RESENDER, "onDisconnected")
        online.set(false)
        // cancel(true) interrupts or skips submitted runs, and clearing the list leaves it empty
        // for the next connection.
        tasks.forEach { it.cancel(true) }
        tasks.clear()
    }

    @Synchronized
    fun cancelAll() {
        Logger.dt(Tag.AUTO_RESENDER, "clearAll")
        tasks.forEach { it.cancel(true) }
        tasks.clear()
        // The store receives a copy of the queued messages before the queue itself is cleared.
        messageDataSource.cancelAutoResendMessages(registeredQueue.toList())
        registeredQueue.clear()
    }
}
