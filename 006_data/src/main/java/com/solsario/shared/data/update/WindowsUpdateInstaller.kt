package com.solsario.shared.data.update

fun buildUpdateScript(exePath: String, appPath: String): String = buildString {
    appendLine("@echo off")
    appendLine("timeout /t 2 /nobreak >nul")
    appendLine("start \"\" /wait \"$exePath\" /quiet /norestart")
    appendLine("start \"\" \"$appPath\"")
}
