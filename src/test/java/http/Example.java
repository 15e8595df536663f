/*
 * Builds one request from the command line, runs it through a default-built executor, and prints
 * the status on its own line and then the body with no added newline.
 */
package http;

/**
 * The README's example, not shipped in the library's jar: sends a GET to the url given first, or
 * a POST of the name=value pairs that follow it as FormParams, and prints the status and body.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().setUrl(args.length > 0 ? args[0] : "");
        if (args.length > 1) {
            FormParams.FormParamsBuilder params = new FormParams.FormParamsBuilder();
            for (int i = 1; i < args.length; i++) {
                // Splitting at most once keeps later '=' in the value, so a=b=c sends name a with
                // value b=c; an argument without '=' sends an empty value.
                String[] pair = args[i].split("=", 2);
                params.addParam(pair[0], pair.length > 1 ? pair[1] : "");
            }
            builder.usePost().setParams(params.build());
        }
        HttpResponse response = new HttpExecutor.HttpExecutorBuilder().build().setRequest(builder.build()).execute();
        System.out.println(response.getStatusCode());
        System.out.print(response.getBodyString());
    }
}
