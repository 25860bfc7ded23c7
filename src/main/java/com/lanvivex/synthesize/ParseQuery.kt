/*
 * Adds query extensions that fetch every result 1000 at a time by advancing skip, gather the
 * results into one list, and offer that list as an RxJava Single.
 */
package com.lanvivex.synthesize

import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import io.reactivex.Single


fun <T : ParseObject> ParseQuery<T>.withMaxLimit() : ParseQuery<T>
{
    this.limit = 1000
    return this
}

fun <T : ParseObject> ParseQuery<T>.findAllOrEmpty() : List<T>
{
    this.withMaxLimit()

    val result = mutableListOf<T>()
    val skip = this.skip

    try
    {
        do
        {
            val objs = this.find()
            result.addAll(objs)

            // A page shorter than 1000 is the last one. For example, 2350 results are fetched as
            // pages of 1000, 1000 and 350.
            if(objs.size < 1000)
                break

            // Advances this query's own skip, which is set back before returning.
            this.skip += 1000
        } while (true)
    }
    catch (e: ParseException)
    {
        // OBJECT_NOT_FOUND ends the search and returns whatever was gathered, possibly an empty
        // list.
        if(e.code != ParseException.OBJECT_NOT_FOUND)
            throw e
    }
    finally
    {
        // Restoring skip here keeps the caller's offset even if find throws.
        this.skip = skip
    }

    return result
}

fun <T: ParseObject> ParseQuery<T>.findAllSingle() : Single<List<T>>
{
    // defer runs the whole query again on each subscription, not once at creation.
    return Single.defer {
        Single.just(this.findAllOrEmpty())
    }
}
