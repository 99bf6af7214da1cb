/*
 * Asks the user to confirm deleting count local files. Confirm calls onConfirm, while the dismiss
 * button and outside dismissal both call onDismiss. The dialog never hides itself, so the caller
 * must stop composing it.
 */
package com.peldenia.music.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun DownloadRemovalDialog(
    count: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("删除本地文件")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("保留文件")
            }
        },
        title = {
            Text("删除 ${count} 个本地文件？")
        },
        text = {
            Text("只删除这台设备上的音频文件，收藏保持不变。播放可能转为在线；没有网络时可稍后重试或重新下载。")
        },
    )
}
