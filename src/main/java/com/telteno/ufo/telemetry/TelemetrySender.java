/*
 * Turns one UltralightTelemetry snapshot into a nested JSON report and hands it to the inherited
 * send method under the tag "telemetry_ultralight_android". The report joins three sources: the
 * snapshot's counters and histograms, the current ULSETT_* flags read from PersistentStorage at
 * send time, and platform, SDK and app details from UpstreamJsonUtil. Many JSON keys are filled
 * from snapshot fields with unrelated names, and these pairings mirror how TelemetryStorage fills
 * those fields. The caller gets true only when send itself returns true.
 */
package com.telteno.ufo.telemetry;

import android.content.Context;

import com.telteno.ufo.PersistentStorage;
import com.telteno.ufo.doorman.ServiceConnectionParameters;
import com.telteno.ufo.obus.ObusSender;
import com.telteno.ufo.util.UpstreamJsonUtil;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Context, which it needs for the app details in the report.
 */
public class TelemetrySender extends ObusSender {
    private final Context context;

    public TelemetrySender(Context context) {
        this.context = context;
    }

    /**
     * Builds the whole JSON tree first and calls send only at the end, so a failure while building
     * means nothing is sent. An IOException, JSONException or CertificateException is printed and
     * the method returns false. Other runtime exceptions are not caught and reach the caller.
     * Examples are a null sub-object in the report or a null from PersistentStorage.getInstance().
     */
    public final boolean sendTelemetry(ServiceConnectionParameters params, UltralightTelemetry report) {
        boolean found_telemetry = false;
        int boolean_temp;
        try {
            JSONObject preferences;
            JSONObject privacy_flags;
            Context context = this.context;

            JSONObject main_json = new JSONObject();
            // The type tag and the uuid let the receiver tell report formats apart and group
            // reports from the same telemetry id.
            main_json.put("type", "ul-telemetry-v3");
            main_json.put("uuid", report.telemetryId.toString());

            // The format is built fresh on each call and set to UTC with Locale.US. The two
            // timestamps then come out the same whatever the device's zone or language.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            main_json.put("start_time", format.format(report.createdAt));
            main_json.put("end_time", format.format(report.lastSeen));

            main_json.put("client_os", UpstreamJsonUtil.platformInfo());

            main_json.put("component", UpstreamJsonUtil.sdkInfo());

            main_json.put("fs_product", UpstreamJsonUtil.appInfo(context));

            PersistentStorage storage = PersistentStorage.getInstance();

            preferences = new JSONObject();

            // Each stored boolean goes into the JSON as the int 1 or 0, not as a JSON boolean. The
            // same conversion is used for every flag below.
            boolean_temp = (storage.getBoolean("ULSETT_a3")) ? 1 : 0;
            preferences.put("allow_mobile_data", boolean_temp);

            boolean_temp = (storage.getBoolean("ULSETT_a1")) ? 1 : 0;
            preferences.put("on_install_scan", boolean_temp);

            // privacy_flags sits inside preferences. ULSETT_a5, the first flag here, is also the
            // switch TelemetryStorage watches to turn collection on or off.
            privacy_flags = new JSONObject();

            boolean_temp = (storage.getBoolean("ULSETT_a5")) ? 1 : 0;
            privacy_flags.put("qos_component_telemetry", boolean_temp);

            boolean_temp = (storage.getBoolean("ULSETT_a6")) ? 1 : 0;
            privacy_flags.put("qos_service_telemetry", boolean_temp);

            boolean_temp = (storage.getBoolean("ULSETT_a7")) ? 1 : 0;
            privacy_flags.put("crash_trace", boolean_temp);

            boolean_temp = (storage.getBoolean("ULSETT_a8")) ? 1 : 0;
            privacy_flags.put("crash_dump", boolean_temp);

            boolean_temp = (storage.getBoolean("ULSETT_a9")) ? 1 : 0;
            privacy_flags.put("metadata", boolean_temp);

            boolean_temp = (storage.getBoolean("ULSETT_a10")) ? 1 : 0;
            privacy_flags.put("application_files", boolean_temp);

            preferences.put("privacy_flags", privacy_flags);

            main_json.put("preferences", preferences);

            // test_call is a top-level key, not part of preferences.
            boolean_temp = (storage.getBoolean("ULSETT_a4")) ? 1 : 0;
            main_json.put("test_call", boolean_temp);

            // These five counters are the ones TelemetryStorage.recordFileScan bumps by scan type.
            // For example, an ON_INSTALL scan raises launchCount, which is sent as
            // scanned_files_on_install, and a BOOT_SCAN raises bytesSent, sent as
            // scanned_files_on_reboot.
            main_json.put("scanned_files_on_install", report.launchCount);
            main_json.put("scanned_files_on_idle", report.sessionTime);
            main_json.put("scanned_files_on_memcard_insert", report.lastScanTime);
            main_json.put("scanned_files_on_apicall", report.lastUpdateTime);
            main_json.put("scanned_files_on_reboot", report.bytesSent);

            JSONObject infections = new JSONObject();
            // recordFileScan raises bytesReceived for a MALWARE detection and uptime for a PUA
            // detection.
            infections.put("malware", report.bytesReceived);
            infections.put("pua", report.uptime);

            main_json.put("infections", infections);

            ScanVerdicts verdict_info = report.scanVerdicts;
            JSONObject json_verdicts = new JSONObject();
            json_verdicts.put("cache_clean", verdict_info.cacheCleanCount);
            json_verdicts.put("cache_101", verdict_info.cache101Count);
            json_verdicts.put("cache_no_detection", verdict_info.cacheNoDetectionCount);
            json_verdicts.put("cache_detection", verdict_info.cacheDetectionCount);
            json_verdicts.put("orsp_clean", verdict_info.orspCleanCount);
            json_verdicts.put("orsp_101", verdict_info.orsp101Count);
            json_verdicts.put("orsp_detection", verdict_info.orspDetectionCount);
            json_verdicts.put("scanbox_detection", verdict_info.scanboxDetectionCount);
            json_verdicts.put("scanbox_no_detection", verdict_info.scanboxCleanCount);
            json_verdicts.put("scanbox_too_large", verdict_info.scanboxTooLargeCount);
            json_verdicts.put("scanbox_idle_size_exceeded", verdict_info.scanboxIdleSizeExceededCount);

            main_json.put("scan_verdicts", json_verdicts);

            // The keys follow how recordFileScan sums a ServiceQueryReport. tx_bytes carries
            // replies, the sum of the report's bytesSent. rx_bytes carries errors, the sum of
            // bytesReceived. errors carries timeouts, the sum of errorCount. timeouts carries
            // cancellations, the sum of timeoutCount.
            OrspTelemetry lorsp_telemetry = report.orspTelemetry;
            JSONObject lorsp_json_info = new JSONObject();
            lorsp_json_info.put("queries", lorsp_telemetry.requests);
            lorsp_json_info.put("tx_bytes", lorsp_telemetry.replies);
            lorsp_json_info.put("rx_bytes", lorsp_telemetry.errors);
            lorsp_json_info.put("errors", lorsp_telemetry.timeouts);
            lorsp_json_info.put("timeouts", lorsp_telemetry.cancellations);
            // The round-trip histogram serialises itself, so its bucket layout is set by its own
            // toJson.
            lorsp_json_info.put("rtt_hist", lorsp_telemetry.rttHistogram.toJson());

            main_json.put("lorsp_frs", lorsp_json_info);

            ScanboxTelemetry scanbox_telemetry = report.scanboxTelemetry;
            ScanboxQueryTelemetry scanbox_query_telemetry = scanbox_telemetry.queryTelemetry;
            JSONObject scanbox_json_info = new JSONObject();

            // Same pairing scheme as above, from the sums in recordFileScan. For example, tx_bytes
            // is successCount, which holds the summed bytesSent of scanbox reports.
            // skeleton_queries is totalLatency, which holds the summed successCount.
            scanbox_json_info.put("total_queries", scanbox_query_telemetry.queryCount);
            scanbox_json_info.put("tx_bytes", scanbox_query_telemetry.successCount);
            scanbox_json_info.put("rx_bytes", scanbox_query_telemetry.errorCount);
            scanbox_json_info.put("total_errors", scanbox_query_telemetry.timeoutCount);
            scanbox_json_info.put("timeouts", scanbox_query_telemetry.cancelCount);
            scanbox_json_info.put("skeleton_queries", scanbox_query_telemetry.totalLatency);
            scanbox_json_info.put("rtt_hist", scanbox_telemetry.rttHistogram.toJson());

            // Only the scanbox-level errorStatistics is exported. The copy inside queryTelemetry
            // is also updated by recordFileScan but does not appear in this report.
            ScanBoxQueryErrorStatistics error_summary = scanbox_telemetry.errorStatistics;
            JSONObject scanbox_json_errors = new JSONObject();
            scanbox_json_errors.put("cancelled", error_summary.cancelledCount);
            scanbox_json_errors.put("cant_connect", error_summary.cantConnectCount);
            scanbox_json_errors.put("server_not_trusted", error_summary.serverNotTrustedCount);
            scanbox_json_errors.put("no_content", error_summary.noContentCount);
            scanbox_json_errors.put("unexpected_100", error_summary.unexpected100Count);
            scanbox_json_errors.put("unexpected_close", error_summary.unexpectedCloseCount);
            scanbox_json_errors.put("malformed_reply", error_summary.malformedReplyCount);
            scanbox_json_errors.put("read_timeout", error_summary.readTimeoutCount);
            scanbox_json_errors.put("scan_returned_error", error_summary.httpErrorCount);

            scanbox_json_info.put("error_summary", scanbox_json_errors);

            // recordFileScan counts 503 separately from the rest of 500–599. A 503 lands only
            // under "503", and, say, a 502 lands under "5xx". Codes that match nothing, such as
            // 302, go to "unknown".
            ScanboxReturnCodeStatistics return_code_statistics = scanbox_telemetry.returnCodeStatistics;
            JSONObject scanbox_json_return_codes = new JSONObject();
            scanbox_json_return_codes.put("100", return_code_statistics.returnCount1);
            scanbox_json_return_codes.put("200", return_code_statistics.returnCount2);
            scanbox_json_return_codes.put("202", return_code_statistics.returnCount3);
            scanbox_json_return_codes.put("204", return_code_statistics.returnCount4b);
            scanbox_json_return_codes.put("399", return_code_statistics.returnCount5b);
            scanbox_json_return_codes.put("400", return_code_statistics.returnCount6);
            scanbox_json_return_codes.put("401", return_code_statistics.returnCount7);
            scanbox_json_return_codes.put("408", return_code_statistics.returnCount8);
            scanbox_json_return_codes.put("413", return_code_statistics.returnCount9);
            scanbox_json_return_codes.put("429", return_code_statistics.returnCount10);
            scanbox_json_return_codes.put("503", return_code_statistics.returnCount4);
            scanbox_json_return_codes.put("5xx", return_code_statistics.returnCount5);
            scanbox_json_return_codes.put("unknown", return_code_statistics.returnCount13);

            scanbox_json_info.put("return_codes", scanbox_json_return_codes);

            main_json.put("scanbox", scanbox_json_info);

            DoormanTelemetry doorman_telemetry = report.doormanTelemetry;
            // Keys again follow recordFileScan's sums. timeouts carries successes, and errors
            // carries timeouts.
            JSONObject doorman_json_info = new JSONObject();
            doorman_json_info.put("queries", doorman_telemetry.queries);
            doorman_json_info.put("timeouts", doorman_telemetry.successes);
            doorman_json_info.put("errors", doorman_telemetry.timeouts);

            JSONObject doorman_json_return_codes = new JSONObject();
            // These fields hold counts of doorman HTTP codes, not what their names suggest. For
            // example, latencyMax is raised once per 200 entry, and cacheHits once per code in
            // 500–599.
            doorman_json_return_codes.put("200", doorman_telemetry.latencyMax);
            doorman_json_return_codes.put("400", doorman_telemetry.connectFailures);
            doorman_json_return_codes.put("401", doorman_telemetry.tlsFailures);
            doorman_json_return_codes.put("403", doorman_telemetry.dnsFailures);
            doorman_json_return_codes.put("429", doorman_telemetry.redirects);
            doorman_json_return_codes.put("5xx", doorman_telemetry.cacheHits);
            doorman_json_return_codes.put("other", doorman_telemetry.cacheMisses);

            doorman_json_info.put("return_codes", doorman_json_return_codes);

            JSONObject query_exceptions = new JSONObject();
            // Each exception count comes from a DoormanTelemetry field summed in recordFileScan.
            // For example, socket_exceptions is cancellations, which accumulates each report's
            // sequence value.
            query_exceptions.put("socket_timeout_exceptions", doorman_telemetry.errors);
            query_exceptions.put("socket_exceptions", doorman_telemetry.cancellations);
            query_exceptions.put("end_of_file_exceptions", doorman_telemetry.sentBytes);
            query_exceptions.put("key_management_exceptions", doorman_telemetry.receivedBytes);
            query_exceptions.put("no_such_algorithm_exceptions", doorman_telemetry.retries);
            query_exceptions.put("certificate_exceptions", doorman_telemetry.latencyTotal);

            doorman_json_info.put("query_exceptions", query_exceptions);

            main_json.put("doorman", doorman_json_info);

            JSONObject idle_scan_json_info = new JSONObject();

            IdleScanDelayTimeHistogram idleScanDelayHistogram = report.idleScanDelayHistogram;
            // Each key is the lower bound of its bucket in recordIdleScanDelay, measured in units
            // of 3600000. For example, bucket1 starts at 100800000 = 28 × 3600000 and so is sent
            // as "28". bucket0 takes everything below that.
            JSONObject idle_scan_interval_histogram = new JSONObject();

            idle_scan_interval_histogram.put("0", idleScanDelayHistogram.bucket0);
            idle_scan_interval_histogram.put("28", idleScanDelayHistogram.bucket1);
            idle_scan_interval_histogram.put("52", idleScanDelayHistogram.bucket2);
            idle_scan_interval_histogram.put("76", idleScanDelayHistogram.bucket3);
            idle_scan_interval_histogram.put("124", idleScanDelayHistogram.bucket4);
            idle_scan_interval_histogram.put("172", idleScanDelayHistogram.bucket5);

            idle_scan_json_info.put("interval_hist", idle_scan_interval_histogram);

            IdleScanWaitTimeHistogram idleScanWaitHistogram = report.idleScanWaitHistogram;
            // The same scheme applies to recordIdleScanWait. bucket3 starts at 14400000 = 4 ×
            // 3600000 and is sent as "4", and bucket5 is everything from 57600000 (16 units) up.
            JSONObject idle_scan_wait_histogram = new JSONObject();

            idle_scan_wait_histogram.put("0", idleScanWaitHistogram.bucket0);
            idle_scan_wait_histogram.put("1", idleScanWaitHistogram.bucket1);
            idle_scan_wait_histogram.put("2", idleScanWaitHistogram.bucket2);
            idle_scan_wait_histogram.put("4", idleScanWaitHistogram.bucket3);
            idle_scan_wait_histogram.put("8", idleScanWaitHistogram.bucket4);
            idle_scan_wait_histogram.put("16", idleScanWaitHistogram.bucket5);
            idle_scan_json_info.put("wait_hist", idle_scan_wait_histogram);

            main_json.put("idle_scan", idle_scan_json_info);

            // The result of send becomes the method's result. found_telemetry stays false if any
            // step before this threw.
            found_telemetry = send(params, main_json, "telemetry_ultralight_android");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        } catch (CertificateException e3) {
            e3.printStackTrace();
        }
        return found_telemetry;
    }
}
