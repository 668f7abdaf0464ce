/*
 * Fetches the Customer with a GET on customer, relative to the base URL.
 */
package com.elnebex.android.client.backend.jpapi.services;

import com.elnebex.android.client.backend.jpapi.models.Customer;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CustomerApiClient {

    @GET("customer")
    Call<Customer> getCustomer();
}
