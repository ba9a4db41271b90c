package com.telteno.ms.activation;

import android.content.ContextWrapper;
import android.content.res.Resources;

import com.telteno.common.ActivationFile;
import com.telteno.common.BuildConfiguration;
import com.telteno.core.ActivationSmsHandler;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * First step. It takes a key from the sources in provisioning_keys, in order, then always moves on
 * to the update check, even with no key.
 */
class GetActivationKey extends ActivationStep {
    public GetActivationKey(final ActivationContext context, final ActivationEngine engine) {
        super(context, engine);
    }

    @Override
    public final void execute() {
        final Resources resources = MobileSecurityApplication.getInstance().getResources();
        final String keys[] = resources.getStringArray(R.array.provisioning_keys);
        final String smsKeyAuthority = resources.getString(R.string.provisioning_key_sms);
        final String fileKeyAuthority = resources.getString(R.string.provisioning_key_file);
        final String configKeyAuthority = resources.getString(R.string.provisioning_key_config);
        // Each entry names a source: SMS inbox, activation file, build configuration, or otherwise
        // a file name pattern. SMS and pattern sources fall through to the next entry when nothing
        // is found. The file source stops the search whenever files are usable, even without a
        // key, and the configuration source always stops it.
        for(final String key : keys) {
            if(key.equals(smsKeyAuthority)) {
                final ActivationSmsHandler.Result result
                        = ActivationSmsHandler.getInstance().readActivationFromInbox((ContextWrapper) MobileSecurityApplication.getInstance());
                if(result != null) {
                    this.context.activationKey = result.key;
                    context.smsMessage = result.smsMessage;
                    break;
                }
            } else if(key.equals(fileKeyAuthority)) {
                if(this.context.keyFileUsable) {
                    final ActivationFile.ActivationFileResult result = ActivationFile.findActivationFile(MobileSecurityApplication.getInstance());
                    if(result.status == 2
                            || result.status == 3) {
                        this.context.activationKey = result.key;
                        // The path is kept only for status 3, so the engine can delete that file
                        // when the subscription has expired.
                        this.context.keyFilePath = (result.status == 3 ? result.filePath : null);
                    }
                    break;
                }
            } else if(key.equals(configKeyAuthority)) {
                final BuildConfiguration configuration = BuildConfiguration.getInstance();
                context.activationKey = configuration.mode == 2 ? configuration.mApplication.getString(2131231844)
                        : configuration.mApplication.getString(2131231840);
                break;
            } else {
                final String activationKey = ActivationKeyFetcher.findActivationKey(key);
                if(activationKey != null) {
                    this.context.activationKey = activationKey;
                    break;
                }
            }
        }

        this.engine.startStep(ActivationEngine.STEP_CHECK_UPDATE.intValue());
    }
}
