/*
 * Base for every command handler: subclasses implement execute and share the text lookup,
 * application and config singletons that are fetched when each handler is constructed.
 */
package com.prinodex.app.frame.web;

import android.app.Activity;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.language.TextTool;

public abstract class JSCommandHandler {

    protected TextTool textTool = TextTool.getInstance();

    protected MainApplication mainApp = MainApplication.getMainApp();

    protected AppConfig appConfig = AppConfig.getInstance();

    protected String text(int id) {
        return textTool.getText(id);
    }

    /**
     * Runs on the UI thread when reached through JSCommand.execute.
     */
    public abstract void execute(JSCommandRequest request, Activity activity);

}
