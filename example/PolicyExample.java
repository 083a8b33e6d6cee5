/*
 * Example caller of the library: gets an access token, creates a policy and reads it back.
 * Run it against the stand-in in stubs/ as the README shows: java ... example/PolicyExample.java <baseUrl>
 */

import com.alnodor.api.AlnoDorClient;
import com.alnodor.api.IglooAppAuthResponse;
import com.alnodor.api.IglooRequest;
import com.alnodor.api.IglooResponse;
import com.alnodor.api.ProtectedItem;
import com.alnodor.api.Transaction;
import com.alnodor.util.IglooConstant;
import com.fasterxml.jackson.databind.ObjectMapper;

public class PolicyExample {

    public static void main(String[] args) throws Exception {
        // The base URL is the one required argument; each app credential comes from the
        // environment and falls back to its demo value when the variable is unset.
        AlnoDorClient client = new AlnoDorClient(args[0], env("APP_NAME", "demo-app"), env("APP_ID", "demo-app-id"),
                env("APP_KEY", "demo-app-key"), env("APP_SECRET", "demo-app-secret"));

        // This single token serves as the access token for both execute calls below.
        IglooAppAuthResponse auth = client.generateAccessToken();
        System.out.println("access token " + auth.getAccessToken() + ", expires at " + auth.getExpireAt());

        IglooRequest create = new IglooRequest();
        create.setApiName(IglooConstant.API_CREATE_POLICY);
        create.addBodyParameter("product_type", IglooConstant.PRODUCT_TYPE_PSP);
        // In the client test, these nine arguments in this order become item_id, item_name, brand,
        // model, item_price, item_description, serial_number, marketing_name and imei_number, with
        // the price passed as a string.
        create.addBodyParameter("protected_item", new ProtectedItem("ITEM-1", "Phone", "Acme", "A1", "199.90",
                "A phone", "SN-123", "Acme A1", "356938035643809"));
        // One reading of the clock is used as both the purchase date and the confirmation date of
        // the order, in milliseconds.
        long now = System.currentTimeMillis();
        create.addBodyParameter("transaction", new Transaction("ORDER-1", now, now));
        IglooResponse created = client.execute(create, auth.getAccessToken());
        print("create policy", created);

        // The response data is the raw JSON body. If policy_id is absent, get returns null and
        // asText throws a NullPointerException before the second call.
        String policyId = new ObjectMapper().readTree(created.getData()).get("policy_id").asText();
        IglooRequest get = new IglooRequest();
        get.setMethod("GET");
        // API_GET_POLICY is a format string that takes the policy id; the test formats it with
        // "P1" into the path /app/v1/partner/policies/P1.
        get.setApiName(String.format(IglooConstant.API_GET_POLICY, policyId));
        print("get policy", client.execute(get, auth.getAccessToken()));
    }

    static String env(String name, String fallback) {
        // getOrDefault falls back only when the variable is absent, so a variable set to an empty
        // value is used as it is.
        return System.getenv().getOrDefault(name, fallback);
    }

    static void print(String call, IglooResponse response) {
        System.out.println(call + ": code " + response.getCode() + ", message " + response.getMessage()
                + ", request id " + response.getRequestId());
        System.out.println("  data " + response.getData());
    }
}
