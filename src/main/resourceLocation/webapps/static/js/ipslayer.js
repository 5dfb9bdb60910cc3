// Used by the "Currently loading" page: reload until the server has finished loading.
function doLoading(id) {
	setTimeout(function () { location.reload(); }, 5000);
}
