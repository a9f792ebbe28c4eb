/*
 * Result codes for sub-task outcomes, each pairing a string code with a default Chinese message.
 * With Shape.OBJECT, Jackson serializes a constant as a JSON object built from its getters (code
 * and defaultMsg) instead of its bare name. get maps a code back to its constant, falling back to
 * _999.
 */
package com.renvelor.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * 消息码
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum MessageEnum {

    SUB_TASK_UNKNOWN_ERROR("SUB_TASK_UNKNOWN_ERROR", "执行任务发生未知错误"),
    SUB_TASK_SUCCEED("SUB_TASK_SUCCEED", "执行任务成功"),
    SUB_TASK_UNKNOWN_TOOL("SUB_TASK_UNKNOWN_TOOL", "不支持的执行方式"),
    SUB_TASK_FILE_NOT_EXIST("SUB_TASK_FILE_NOT_EXIST", "文件不存在"),
    SUB_TASK_FILE_EXIST("SUB_TASK_FILE_EXIST", "文件已存在"),
    SUB_TASK_FILE_IS_DIRECTORY("SUB_TASK_FILE_IS_DIRECTORY", "目标文件是文件夹"),
    SUB_TASK_FILE_READ_FAILED("SUB_TASK_FILE_READ_FAILED", "文件内容读取失败"),
    SUB_TASK_FILE_WRITE_FAILED("SUB_TASK_FILE_WRITE_FAILED", "文件内容写入失败"),
    SUB_TASK_FILE_RENAME_FAILED("SUB_TASK_FILE_RENAME_FAILED", "文件移动或重命名失败"),
    SUB_TASK_FILE_DIRECTORY_NOTWRITE("SUB_TASK_FILE_DIRECTORY_NOTWRITE", "内容不允许写入文件夹"),
    SUB_TASK_HTTP_URL_UNKNOWN("SUB_TASK_HTTP_URL_UNKNOWN", "请求URL转换错误"),
    SUB_TASK_HTTP_METHOD_UNKNOWN("SUB_TASK_HTTP_METHOD_UNKNOWN", "请求方式不支持"),
    SUB_TASK_HTTP_REQUEST_FAILED("SUB_TASK_HTTP_REQUEST_FAILED", "网络请求失败"),
    SUB_TASK_BASH_FAILED("SUB_TASK_BASH_FAILED", "执行命令失败"),
    SUB_TASK_DB_NOT_SUPPORT("SUB_TASK_DB_NOT_SUPPORT", "数据库类型不支持"),
    SUB_TASK_DB_CONNECTION_FAILS("SUB_TASK_DB_CONNECTION_FAILS", "数据库连接失败"),
    SUB_TASK_DB_EXECUTE_ERROR("SUB_TASK_DB_EXECUTE_ERROR", "SQL执行异常"),
    SUB_TASK_RPA_ROBOT_INSTANCE_ERROR("SUB_TASK_RPA_ROBOT_INSTANCE_ERROR", "Robot实例异常"),
    SUB_TASK_REMOTE_SOCKET_NOT_ESTABLISHED("SUB_TASK_REMOTE_SOCKET_NOT_ESTABLISHED", "网络连接失败"),
    SUB_TASK_REMOTE_REXEC_FAILED("SUB_TASK_REMOTE_REXEC_FAILED", "命令执行失败"),
    SUB_TASK_REMOTE_SSH_INTERRUPTED("SUB_TASK_REMOTE_SSH_INTERRUPTED", "命令执行中断"),
    SUB_TASK_REMOTE_SSH_IO("SUB_TASK_REMOTE_SSH_IO", "命令输入/输出失败"),
    SUB_TASK_TERMINAL_USER_PASSWORD("SUB_TASK_TERMINAL_USER_PASSWORD", "用户密码获取失败"),
    SUB_TASK_BASH_WORKDIR_NOT_EXIST("SUB_TASK_BASH_WORKDIR_NOT_EXIST", "命令执行目录不存在"),
    /**
     * Catch-all returned by get for unknown codes; its code is "999" and its message is empty.
     */
    _999("999", "");

    private String code;
    private String defaultMsg;

    /**
     * Linear scan in declaration order comparing getCode() to the argument. A null or unmatched
     * code yields _999, e.g. get("SUB_TASK_SUCCEED") returns SUB_TASK_SUCCEED while get("X")
     * returns _999.
     */
    public static MessageEnum get(String code) {
        for (MessageEnum msgEnum : values()) {
            if (msgEnum.getCode().equals(code)) {
                return msgEnum;
            }
        }
        return _999;
    }

    /**
     * No constant here uses this constructor, so every constant has a non-null code.
     */
    MessageEnum() {

    }

    MessageEnum(String code, String defaultMsg) {
        this.code = code;
        this.defaultMsg = defaultMsg;
    }

    public String getCode() {
        return code;
    }

    /**
     * Constants are singletons, so this changes the code for every user and also what get matches.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getDefaultMsg() {
        return defaultMsg;
    }

    /**
     * Likewise changes the message reported by every LwamsException built from this constant.
     */
    public void setDefaultMsg(String defaultMsg) {
        this.defaultMsg = defaultMsg;
    }

}
