// Download button: submits the ticked photos and videos of form123
function anyCheckbox() {
    var form = document.getElementById("form123");
    if (form && form.querySelector("input[name='images[]']:checked")) {
        form.submit();
    } else {
        alert("Tick at least one photo or video to download.");
    }
}

// An album shows 30 entries at first; at the end of the page the next rows come from /detail
var loadingMore = false, allLoaded = false;
window.addEventListener("scroll", function () {
    var form = document.getElementById("form123");
    if (!form || loadingMore || allLoaded || form.querySelectorAll("input[name='images[]']").length < 30
            || window.innerHeight + window.pageYOffset < document.body.scrollHeight - 10) {
        return;
    }
    loadingMore = true;
    var request = new XMLHttpRequest();
    request.open("GET", "/detail");
    request.onload = function () {
        if (request.status == 200 && request.responseText.indexOf("column") >= 0) {
            form.insertAdjacentHTML("beforeend", request.responseText);
        } else {
            allLoaded = true;
        }
        loadingMore = false;
    };
    request.onerror = function () {
        loadingMore = false;
    };
    request.send();
});
